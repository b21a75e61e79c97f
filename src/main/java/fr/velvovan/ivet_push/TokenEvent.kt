package fr.velvovan.ivet_push

/**
 * Published on RxBus when Firebase hands a new token.
 */
class TokenEvent(val token: String)
