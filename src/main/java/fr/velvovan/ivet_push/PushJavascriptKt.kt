@file:JvmName("PushJavascriptKt")

package fr.velvovan.ivet_push

/**
 * Keys in the "default" shared preferences written by setupPrefs.
 */
const val OS_APP_ID = "one_signal_api_key"

const val GOOGLE_APP_ID = "google_api_key"

const val OS_PLAYER_ID = "OS_PLAYER_ID"

const val FCM_PUSH_TOKEN = "FCM_PUSH_TOKEN"

const val NOTIF_ID_INTENT = "NOTIF_ID_INTENT"

const val NOTIF_URL_INTENT = "NOTIF_URL_INTENT"
