/*
 * WireGuard Tunnel that reports its fixed name and forwards each state change to the
 * onStateChanged callback.
 */
package com.zalrezo.app

import com.wireguard.android.backend.Tunnel

class PakIndiaTunnel(
    private val tunnelName: String,
    private val onStateChanged: (Tunnel.State) -> Unit
) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }
}
