/*
 * Persists one activation in private shared preferences and reads it back, rejecting malformed
 * entries.
 */
package com.zalrezo.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores only a validated, non-blank WireGuard config; Clear is a single local operation.
 */
class ActivationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("pakindia_activation", Context.MODE_PRIVATE)

    fun get(): Activation? {
        // Any missing key yields null, and values are trimmed before they are checked.
        val code = prefs.getString("code", null)?.trim() ?: return null
        val name = prefs.getString("planName", null)?.trim() ?: return null
        val config = prefs.getString("config", null)?.trim() ?: return null
        // Requires an eight-character code and a config containing both markers; otherwise the
        // entry is treated as absent.
        if (code.length != 8 || !config.contains("[Interface]") || !config.contains("PrivateKey")) return null
        return Activation(code, name, config)
    }

    fun save(activation: Activation): Boolean {
        // Returns false without writing when the checks fail; commit writes synchronously and
        // reports whether it succeeded.
        if (activation.code.length != 8 || activation.config.isBlank()) return false
        return prefs.edit()
            .putString("code", activation.code)
            .putString("planName", activation.planName)
            .putString("config", activation.config)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
