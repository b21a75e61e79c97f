package fr.velvovan.ivet_scanner

/**
 * Published after a dismiss delay or when a dismiss is pending.
 */
class SendFinishEvent
