/*
 * Posts a purchase code as JSON to the service's redeem endpoint and turns the reply into a plan
 * name and WireGuard config, or into an exception carrying the service's error text. Each call
 * opens, uses and disconnects its own connection, so nothing is kept between redemptions.
 */
package com.zalrezo.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

data class RedeemResult(
    val planName: String,
    val config: String,
)

object RedeemApi {
    /** Redeems an 8-digit purchase code for a WireGuard config; throws with the service's message when refused. */
    fun redeem(code: String): RedeemResult {
        val connection = (URL("${apiBaseUrl()}/api/vpn/redeem").openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
            // Any status but 200 is read from the error stream, where a refused code is expected
            // to carry an error field whose text becomes the exception message.
            val ok = connection.responseCode == HttpURLConnection.HTTP_OK
            val body = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!ok) throw IllegalStateException(json.getString("error"))
            RedeemResult(
                planName = json.getString("planName"),
                config = json.getString("config"),
            )
        } finally {
            connection.disconnect()
        }
    }
}
