/*
 * A scanned code and its type, both JSON-quoted into scannerAPI.didScan.
 */
package fr.velvovan.ivet_scanner

data class ScanEvent(val type: String, val code: String)
