/*
 * Payload-free RxBus signal; the scanner plugin plays its success beep when one arrives.
 */
package fr.velvovan.ivet_scanner

class BeepEvent
