/*
 * Payload-free signal that keepScanning publishes two seconds later unless dismissal is pending.
 */
package fr.velvovan.ivet_scanner

class RestartScanningEvent
