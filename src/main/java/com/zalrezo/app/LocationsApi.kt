/*
 * Fetches the list of VPN locations from the service with an HTTP GET and maps the JSON reply into
 * VpnLocationInfo records. The call blocks, so it must run off the Android main thread.
 */
package com.zalrezo.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private const val API_BASE_URL = "https://vpn-service.example"

/** The service's address: the system property pakindia.api.url when set, else [API_BASE_URL]. */
internal fun apiBaseUrl(): String = System.getProperty("pakindia.api.url") ?: API_BASE_URL

object LocationsApi {
    fun fetchLocations(): List<VpnLocationInfo> {
        // The base URL is resolved on each call.
        val connection = (URL("${apiBaseUrl()}/api/vpn/locations").openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing key or a non-JSON body throws JSONException rather than returning an empty
            // list.
            val arr = JSONObject(body).getJSONArray("locations")
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                // A location is live only when its status is exactly the string live.
                VpnLocationInfo(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    flag = item.getString("flag"),
                    live = item.getString("status") == "live",
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
