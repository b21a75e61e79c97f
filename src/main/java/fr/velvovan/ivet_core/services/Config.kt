/*
 * Holds the home URL and the URLs treated as internal.
 */
package fr.velvovan.ivet_core.services

class Config(val homeUrl: String, val allowedInternalURLs: List<String>)
