// Stand-in for WireGuard's GoBackend, the device side of the tunnel (a native library and Android's TUN device),
// which can't run under Robolectric. Named in robolectric.properties, so every run uses it: it loads nothing and
// only keeps each tunnel's state, reporting it as GoBackend does.
package com.zalrezo.app.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP && config == null) throw NullPointerException("No config")
        states[tunnel.name] = state
        tunnel.onStateChange(state)
        return state
    }

    companion object {
        /** The state of each tunnel, by name. */
        val states = HashMap<String, Tunnel.State>()
    }
}
