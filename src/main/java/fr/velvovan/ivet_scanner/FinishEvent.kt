/*
 * Optional codes string, inserted unquoted into scannerAPI.finish when non-null.
 */
package fr.velvovan.ivet_scanner

class FinishEvent(val codes: String?)
