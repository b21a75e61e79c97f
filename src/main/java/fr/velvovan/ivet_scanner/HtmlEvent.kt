/*
 * HTML to show plus a completion callback, which showHtml uses to finish when dismissal is
 * pending.
 */
package fr.velvovan.ivet_scanner

data class HtmlEvent(val html: String, val completion: () -> Unit)
