/*
 * Parses wg-quick config text and asks GoBackend to bring up a tunnel named pakindia, keeping that
 * tunnel so a later disconnect can take it down; both calls switch to Dispatchers.IO.
 */
package com.zalrezo.app

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brings the WireGuard tunnel up and down through GoBackend, off the main thread. */
class VpnManager(context: Context) {
    private val backend = GoBackend(context.applicationContext)
    private var tunnel: PakIndiaTunnel? = null

    suspend fun connect(config: String, onStateChanged: (Tunnel.State) -> Unit) = withContext(Dispatchers.IO) {
        val parsed = Config.parse(config.byteInputStream())
        val next = PakIndiaTunnel("pakindia", onStateChanged)
        backend.setState(next, Tunnel.State.UP, parsed)
        // Stored only after setState returns, so a failed parse or start leaves the previous value
        // in place.
        tunnel = next
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        tunnel?.let { backend.setState(it, Tunnel.State.DOWN, null) }
        tunnel = null
    }
}
