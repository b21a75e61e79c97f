/*
 * Builds a Push from a notification Bundle's alert, title and custom JSON string, and returns null
 * unless message, title and the custom "i" id are all non-empty; the url stays optional.
 */
package fr.velvovan.ivet_push

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

data class Push(val messageBody: String, val identifier: String, val title: String, val url: String?) {
    companion object {
        @Throws(JSONException::class)
        fun createFromOSGCM(data: Bundle): Push? {
            val message = data.getString("alert", "")
            val title = data.getString("title", "")
            val jsonCustom = data.getString("custom", "")

            var uid = ""
            var url: String? = null
            // An empty custom string skips parsing and leaves uid empty, so the method returns
            // null.
            if (jsonCustom.isNotEmpty()) {
                // Malformed custom JSON throws JSONException to the caller instead of yielding
                // null.
                val jsonObject = JSONObject(jsonCustom)
                if (jsonObject.has("i")) {
                    uid = jsonObject.getString("i")
                }
                // url is set only when "a" holds a "url" key; otherwise it stays null.
                url = if (jsonObject.has("a") && jsonObject.getJSONObject("a").has("url")) jsonObject.getJSONObject("a").getString("url") else null
            }

            if (message.isEmpty() || title.isEmpty() || uid.isEmpty()) {
                return null
            }

            return Push(message, uid, title, url)
        }
    }
}
