// Stand-in for the OneSignal REST server, which can't be had here: only what PushHTTPClient calls,
// with its state in memory. POST /api/v1/players creates a player, PUT /api/v1/players/{id} updates
// its identifier and tags (a tag sent with "" is removed), GET /api/v1/players/{id} answers the
// player with its tags, PUT /api/v1/notifications/{id} records opened. Unknown ids get an error.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class OneSignalServer(port: Int = 0) {

    class Player(var identifier: String, val tags: MutableMap<String, String> = LinkedHashMap())

    val players = mutableMapOf<String, Player>()
    val opened = mutableMapOf<String, Boolean>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/api/v1/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/").split("/")
        val body = exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }.let(::JSONObject)
        val player = path.getOrNull(1)?.let { players[it] }
        val reply = when {
            path.size == 1 && path[0] == "players" && exchange.requestMethod == "POST" -> {
                val id = UUID.randomUUID().toString()
                // Creates a player from the identifier and tags alone and never checks app_id or
                // device_type, unlike the OneSignal API, which requires both when a device is
                // added.
                players[id] = Player(body.optString("identifier")).also { update(it, body) }
                JSONObject().put("success", true).put("id", id)
            }
            path.size == 2 && path[0] == "notifications" && exchange.requestMethod == "PUT" -> {
                opened[path[1]] = body.optBoolean("opened")
                JSONObject().put("success", true)
            }
            path.size != 2 || path[0] != "players" -> return send(exchange, 404, JSONObject().put("errors", "Not found"))
            player == null -> return send(exchange, 400, JSONObject().put("errors", "No user with this id found"))
            exchange.requestMethod == "GET" ->
                JSONObject().put("id", path[1]).put("identifier", player.identifier).put("tags", JSONObject(player.tags as Map<*, *>))
            exchange.requestMethod == "PUT" -> {
                update(player, body)
                JSONObject().put("success", true)
            }
            else -> return send(exchange, 405, JSONObject().put("errors", "Method not allowed"))
        }
        send(exchange, 200, reply)
    }

    private fun update(player: Player, body: JSONObject) {
        if (body.has("identifier")) player.identifier = body.getString("identifier")
        val tags = body.optJSONObject("tags") ?: return
        for (key in tags.keys()) {
            val value = tags.getString(key)
            if (value.isEmpty()) player.tags.remove(key) else player.tags[key] = value
        }
    }

    private fun send(exchange: HttpExchange, status: Int, reply: JSONObject) {
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = OneSignalServer(args.firstOrNull()?.toInt() ?: 8089)
    println("OneSignal stand-in on ${server.url}")
}
