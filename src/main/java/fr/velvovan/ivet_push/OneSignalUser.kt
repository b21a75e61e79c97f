/*
 * Pairs a player id with its array of tags as a data value.
 */
package fr.velvovan.ivet_push

data class OneSignalUser(val playerId: String, val tags: Array<String>)
