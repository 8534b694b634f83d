// Replacement of the PakIndia VPN service (API_BASE_URL), the maker's server, which can't be had here: a small
// working server on loopback and a free port. Its purchase codes and locations come from its caller.
package com.zalrezo.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class VpnServiceReplacement(
    /** Purchase codes sold, each with its plan's name. */
    private val plans: Map<String, String>,
    /** Locations as id, name, flag, status. */
    private val locations: List<List<String>>,
) : AutoCloseable {
    private val keys = KeyPair()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/api/vpn/locations") { exchange ->
            val items = locations.map { (id, name, flag, status) ->
                JSONObject().put("id", id).put("name", name).put("flag", flag).put("status", status)
            }
            exchange.answer(200, JSONObject().put("locations", JSONArray(items)))
        }
        server.createContext("/api/vpn/redeem") { exchange ->
            val code = JSONObject(exchange.requestBody.bufferedReader().readText()).optString("code")
            val plan = plans[code]
            if (exchange.requestMethod != "POST" || plan == null) {
                exchange.answer(404, JSONObject().put("error", "This code is not valid"))
            } else {
                exchange.answer(200, JSONObject().put("planName", plan).put("config", configFor()))
            }
        }
        server.start()
    }

    /** A wg-quick config with a fresh key pair for the client, peered with this service. */
    private fun configFor(): String {
        val client = KeyPair()
        return """
            [Interface]
            PrivateKey = ${client.privateKey.toBase64()}
            Address = 10.66.0.2/32

            [Peer]
            PublicKey = ${keys.publicKey.toBase64()}
            AllowedIPs = 0.0.0.0/0
            Endpoint = localhost:51820
        """.trimIndent()
    }

    private fun HttpExchange.answer(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
