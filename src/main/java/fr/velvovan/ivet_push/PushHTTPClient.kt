/*
 * Registers this device's push token with a push server over HTTP and keeps its player record up
 * to date, using OkHttp's asynchronous calls. Every result therefore reaches the caller through a
 * completion callback on a background thread rather than as a return value. Each request body
 * starts from baseBuildParams, which gathers the app id, locale, time zone and device details, and
 * each reply goes through parseResponse, which also saves any returned "id" to shared preferences.
 * sendToken yields the player id that updateToken and setTags then need in their URLs, and setTags
 * chains two calls: it reads the current tags, then sends a diff.
 */
package fr.velvovan.ivet_push

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PushHTTPClient(val context: Context) {

    /**
     * Both values are read from shared preferences once, at construction, so an existing instance
     * does not see later changes to them.
     */
    val oneSignalAppId: String = context.sharedPreferences.get(OS_APP_ID, "")
    /**
     * Every endpoint is built by appending "/api/v1/..." to this base, so a stored value ending in
     * a slash gives a double slash in each URL.
     */
    val oneSignalUrl: String = context.sharedPreferences.get("one_signal_url", "https://onesignal.com")

    val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    val client = OkHttpClient()

    /**
     * Creates a player with POST to /players and passes the new player id to completion, or null
     * together with the cause. The status code is not read: success depends only on parseResponse
     * finding "success" or "id" in the body.
     */
    fun sendToken(token: String, completion: (String?, Exception?) -> Unit) {
        // send user first ever time
        val jsonBody = baseBuildParams()
        jsonBody.put("identifier", token)

        val body = RequestBody.create(JSON, jsonBody.toString())

        val request = Request.Builder()
                .url("$oneSignalUrl/api/v1/players")
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("HTTPClient", "send token failure")
                completion(null, e)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body, so it is read once here and the same text is used
                // for logging and for parsing.
                val responseBodyString = response.body?.string()
                // if we got the playerId, we store it, then we call the completionHandler
                Log.d("HTTPClient", "success$responseBodyString")
                // An unparseable reply is reported as an exception carrying the raw text, and a
                // null body is reported as "Empty response".
                responseBodyString?.let {
                    val user = parseResponse(it)
                    if (user != null) {
                        completion(user.playerId, null)
                    } else {
                        completion(null, Exception("Couldn't parse $it"))
                    }
                } ?: completion(null, Exception("Empty response"))
            }

        })
    }

    /**
     * Sends the new token for an existing player with PUT to /players/{playerId}. Completion
     * receives null when the reply parses and an exception otherwise, following the same rules as
     * sendToken.
     */
    fun updateToken(token: String, playerId: String, completion: (Exception?) -> Unit) {

        val jsonBody = baseBuildParams()
        jsonBody.put("identifier", token)
        Log.d("PushHTTPClient", "updating token : $token")

        val body = RequestBody.create(JSON, jsonBody.toString())

        val request = Request.Builder()
                .url("$oneSignalUrl/api/v1/players/$playerId")
                .put(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("HTTPClient", "update failure")
                completion(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBodyString = response.body?.string()
                Log.d("HTTPClient", "update success$responseBodyString")
                responseBodyString?.let {
                    val user = parseResponse(it)
                    if (user != null)
                        completion(null)
                    else {
                        completion(Exception("Couldn't parse : $it"))
                    }
                } ?: completion(Exception("Empty response from server"))
            }
        })
    }

    /**
     * Makes the player's tags match the given array with two chained requests: a GET reads the
     * stored tags, then a PUT sends every requested tag plus a blank entry for each stored tag
     * that was not requested.
     */
    fun setTags(playerId: String, tags: Array<String>, completion: (Exception?) -> Unit) {

        // get actual tags
        val oneSignalUserRequest = Request.Builder()
                .url("$oneSignalUrl/api/v1/players/$playerId")
                .get()
                .build()

        client.newCall(oneSignalUserRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("HTTPClient", "Get user error : ${e.message}")
                completion(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBodyString = response.body?.string()
                responseBodyString?.let {
                    val user = parseResponse(it)
                    if (user != null) {
                        val tagsPayload = JSONObject()
                        // if we already have tags, we diff them
                        if (user.tags.count() > 0) {
                            val oldTags = user.tags.toSet()
                            val tagsFromIntent = tags.toSet()
                            val oldTagSet = oldTags.subtract(tagsFromIntent)
                            tagsFromIntent.forEach { tagsPayload.put(it, "1") }
                            oldTagSet.forEach { tagsPayload.put(it, "") }
                        }
                        else
                            tags.forEach { tagsPayload.put(it, "1") }

                        // The PUT carries the device fields from baseBuildParams alongside the
                        // tags, so last_active is refreshed at the same time.
                        val jsonBody = baseBuildParams()
                        jsonBody.put("tags", tagsPayload)

                        Log.d("PushHTTPClient", "updating tags : $tagsPayload")

                        val body = RequestBody.create(JSON, jsonBody.toString())

                        val request = Request.Builder()
                                .url("$oneSignalUrl/api/v1/players/$playerId")
                                .put(body)
                                .build()

                        // This PUT starts only after the GET has been parsed, so the diff reflects
                        // the tags read just before it. A change made elsewhere between the two
                        // calls is overwritten.
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                Log.d("HTTPClient", "set tags failure ${e.message}")
                                completion(e)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                val secondResponseBodyString = response.body?.string()
                                Log.d("HTTPClient", "set tags success $secondResponseBodyString")
                                secondResponseBodyString?.let {
                                    val upUser = parseResponse(it)
                                    if (upUser != null)  {
                                        completion(null)
                                    } else
                                        completion(Exception("Couldn't parse : $it"))
                                } ?: completion(Exception("Empty response"))
                            }
                        })
                    } else {
                        completion(Exception("Couldn't parse : $it"))
                    }
                }
            }
        })


    }

    /**
     * Sends "opened": true with PUT to /notifications/{notificationId}. There is no completion,
     * and the outcome only appears in the log.
     */
    fun markAsClicked(notificationId: String) {
        val jsonBody = baseBuildParams()
        jsonBody.put("opened", true)

        val body = RequestBody.create(JSON, jsonBody.toString())

        val request = Request.Builder()
                .url("$oneSignalUrl/api/v1/notifications/$notificationId")
                .put(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("HTTPClient", "mark as clicked failure")
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBodyString = response.body?.string()
                Log.d("HTTPClient", "mark as clicked success $responseBodyString")
                responseBodyString?.let {
                    // parse response
                    parseResponse(it)
                }
            }
        })
    }

    /**
     * Returns a user when the reply has "success" or "id", otherwise null. As a side effect it
     * stores any "id" under OS_PLAYER_ID, so every successful call here can overwrite the saved
     * player id. A text that is not a JSON object, such as an error page, gives null too.
     */
    fun parseResponse(json: String) : OneSignalUser? {
        var tags : MutableList<String> = mutableListOf()
        var playerId = ""
        val jsonResponse = try { JSONObject(json) } catch (e: JSONException) { return null }
        // Either key counts as success. With "success" but no "id", playerId stays empty and
        // nothing is stored.
        if (jsonResponse.has("success") || jsonResponse.has("id")) {
            if (jsonResponse.has("id")) {
                playerId = jsonResponse.getString("id")
                // store it
                context.sharedPreferences
                        .put(OS_PLAYER_ID, playerId)
            }

            if (jsonResponse.has("tags")) {
                val tagsJson = jsonResponse.getJSONObject("tags")
                // Only the key names are kept and the tag values are dropped, which is all setTags
                // needs for its diff.
                for (key in tagsJson.keys()) {
                    tags.add(key)
                }
            }

            // Example: {"id":"p1","tags":{"x":"1"}} yields playerId "p1" and tags ["x"], and "p1"
            // is saved under OS_PLAYER_ID.
            return OneSignalUser(playerId, tags.toTypedArray())
        }
        return null
    }

    fun baseBuildParams() : JSONObject {
        // The language's ISO code, such as "en".
        val lang = Locale.getDefault().language
        val packageName = context.packageName
        // The offset from UTC now, daylight saving included, in seconds: UTC+1 gives 3600.
        val timezone = TimeZone.getDefault().getOffset(Date().time) / 1000
        // This is the current time in whole seconds since the Unix epoch, truncated by the integer
        // division.
        val lastSession = Date().time / 1000
        val deviceVersion = Build.VERSION.RELEASE
        val deviceType =  1 // Android is 1, IOS is 0

        val jsonBody = JSONObject()

        jsonBody.put("app_id", oneSignalAppId)
        jsonBody.put("language", lang)
        jsonBody.put("timezone", timezone)
        jsonBody.put("last_active", lastSession)
        jsonBody.put("package_name", packageName)
        jsonBody.put("device_os", deviceVersion)
        jsonBody.put("device_type", deviceType)
        jsonBody.put("device_model", Build.MODEL)

        val pm = context.packageManager
        try {
            // If the package lookup fails, game_version is left out and the rest of the body is
            // still returned.
            jsonBody.put("game_version", pm.getPackageInfo(packageName, 0).versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return jsonBody
    }

}
