/*
 * Runs the VPN client screen. It keeps Compose state for the connection status, the saved
 * activation, the location list and whether the picker is shown, and passes that state with
 * callbacks to PakIndiaApp. A tap goes through onToggleConnection to the system VPN permission
 * check and then to startTunnel. startTunnel gives the activation's config to VpnManager and turns
 * its tunnel-state callbacks back into uiState. The activation is restored from ActivationStore at
 * creation and cleared by changeCode. vpnManager and activationStore are lateinit, so onCreate
 * must set them before any callback runs.
 */
package com.zalrezo.app

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private lateinit var vpnManager: VpnManager
    internal lateinit var activationStore: ActivationStore

    /**
     * Held in Compose state, so every assignment re-renders the screen; all connection methods
     * write here.
     */
    private val uiState = mutableStateOf(ConnectionUiState.DISCONNECTED)
    /**
     * Internal rather than private, so other code in the module can read or replace the current
     * activation.
     */
    internal val activation = mutableStateOf<Activation?>(null)
    private val locations = mutableStateOf<List<VpnLocationInfo>>(emptyList())
    private val showLocationPicker = mutableStateOf(false)

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts; any result other than RESULT_OK, such as the user declining, returns the UI to
     * DISCONNECTED.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) startTunnel() else uiState.value = ConnectionUiState.DISCONNECTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vpnManager = VpnManager(this)
        activationStore = ActivationStore(this)

        // Restore a saved activation
        activation.value = activationStore.get()

        // Load the location list; on failure fall back to India alone
        loadLocations()

        // Each .value read inside the composition subscribes the UI, so changing any of the four
        // states redraws PakIndiaApp.
        setContent {
            PakIndiaApp(
                activation = activation.value,
                state = uiState.value,
                locations = locations.value,
                showLocationPicker = showLocationPicker.value,
                onToggle = ::onToggleConnection,
                onActivate = { code, onError, onLoading -> activateCode(code, onError, onLoading) },
                onPurchase = ::openPurchasePage,
                onChangeCode = ::changeCode,
                onOpenLocationPicker = { showLocationPicker.value = true },
                onDismissLocationPicker = { showLocationPicker.value = false },
                onSelectComingSoon = { name ->
                    Toast.makeText(this, "$name is coming soon — staying on India for now", Toast.LENGTH_SHORT).show()
                },
            )
        }
    }

    private fun loadLocations() {
        lifecycleScope.launch {
            try {
                // The list is fetched off the main thread; any exception replaces it with a single
                // India entry whose last flag is true.
                locations.value = withContext(Dispatchers.IO, MainActivityLoadLocationsClosure1x1())
            } catch (_: Exception) {
                locations.value = listOf(
                    VpnLocationInfo("in", "India", "🇮🇳", true),
                )
            }
        }
    }

    // ──────────────── Activation ────────────────
    private fun activateCode(code: String, onError: (String?) -> Unit, onLoading: (Boolean) -> Unit) {
        // The closure gets both UI callbacks, the code and this activity, and runs on
        // lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch(block = MainActivityActivateCodeClosure(onLoading, onError, code, this))
    }

    /** Forget the code and return to the activation screen (user wants to change their access). */
    private fun changeCode() {
        // The disconnect is launched but not awaited, so state and storage are cleared right away
        // while the tunnel may still be shutting down.
        if (uiState.value == ConnectionUiState.CONNECTED) {
            lifecycleScope.launch { vpnManager.disconnect() }
        }
        uiState.value = ConnectionUiState.DISCONNECTED
        activationStore.clear()
        activation.value = null
    }

    private fun openPurchasePage() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PURCHASE_URL)))
    }

    // ──────────────── Connection ────────────────
    // Single entry point for the big tap point: connect if idle; disconnect if
    // connected. Does nothing during CONNECTING/DISCONNECTING (in-flight).
    private fun onToggleConnection() {
        when (uiState.value) {
            ConnectionUiState.DISCONNECTED -> requestPermissionAndConnect()
            ConnectionUiState.CONNECTED -> disconnectTunnel()
            ConnectionUiState.CONNECTING, ConnectionUiState.DISCONNECTING -> Unit
        }
    }

    private fun requestPermissionAndConnect() {
        // prepare returns null when VPN consent is already granted, and otherwise returns an
        // Intent for the system consent dialog.
        val prepare = VpnService.prepare(this)
        if (prepare != null) vpnPermissionLauncher.launch(prepare) else startTunnel()
    }

    private fun startTunnel() {
        // With no activation or no config, this returns without changing uiState.
        val cfg = activation.value?.config ?: return
        uiState.value = ConnectionUiState.CONNECTING
        lifecycleScope.launch {
            try {
                // Every tunnel state other than UP, including intermediate ones, is shown as
                // DISCONNECTED.
                vpnManager.connect(cfg) { tunnelState ->
                    uiState.value = when (tunnelState) {
                        Tunnel.State.UP -> ConnectionUiState.CONNECTED
                        else -> ConnectionUiState.DISCONNECTED
                    }
                }
            } catch (e: Exception) {
                // A failed connect attempt resets the button so the user can tap again.
                uiState.value = ConnectionUiState.DISCONNECTED
            }
        }
    }

    private fun disconnectTunnel() {
        uiState.value = ConnectionUiState.DISCONNECTING
        lifecycleScope.launch {
            try {
                vpnManager.disconnect()
            } finally {
                // finally makes sure the UI leaves DISCONNECTING even if disconnect throws.
                uiState.value = ConnectionUiState.DISCONNECTED
            }
        }
    }
}
