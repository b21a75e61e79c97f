/*
 * Payload-free RxBus signal that dismissScanner publishes after disposing its subscriptions.
 */
package fr.velvovan.ivet_scanner

class DismissEvent
