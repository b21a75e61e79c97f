/*
 * HTML that showHTMLInBuffer publishes on RxBus unchanged.
 */
package fr.velvovan.ivet_scanner

data class HtmlBufferEvent(val html: String)
