/*
 * Drives MainActivity under Robolectric against a local HTTP server that sells code 12345678 as
 * plan Gold and lists India as live and Singapore as soon, while ShadowGoBackend records tunnel
 * states by name. Each setup starts that server, sets the pakindia.api.url property to its address
 * and clears the recorded states; teardown undoes these. Tests launch either fresh or with a saved
 * activation, drive the Compose UI and answer the VPN permission request through the activity's
 * shadow.
 */
package com.zalrezo.app

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.Tunnel
import com.zalrezo.app.stubs.ShadowGoBackend
import com.zalrezo.app.stubs.VpnServiceReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var service: VpnServiceReplacement
    private lateinit var store: ActivationStore
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Handle of this test's write observer, disposed in teardown so an earlier test's observer
     * stops posting to a later test's looper.
     */
    private lateinit var announcer: ObserverHandle

    @Before
    fun startService() {
        service = VpnServiceReplacement(
            plans = mapOf("12345678" to "Gold"),
            locations = listOf(listOf("in", "India", "🇮🇳", "live"), listOf("sg", "Singapore", "🇸🇬", "soon")),
        )
        // The server binds a free loopback port, so the URL differs per test and must be set again
        // in each setup.
        System.setProperty("pakindia.api.url", service.url)
        store = ActivationStore(ApplicationProvider.getApplicationContext())
        // states is a static map shared by all tests; clearing it lets
        // refusedPermissionStaysDisconnected expect no entry at all.
        ShadowGoBackend.states.clear()
        // Compose announces state written outside a composition with an announcer that it starts once a process, on
        // the first test's main looper: each test starts its own
        val mainHandler = Handler(Looper.getMainLooper())
        announcer = Snapshot.registerGlobalWriteObserver { mainHandler.post(Snapshot::sendApplyNotifications) }
    }

    @After
    fun stopService() {
        announcer.dispose()
        service.close()
        System.clearProperty("pakindia.api.url")
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Redeems the sold code against the test server to get a parseable config with a fresh key
     * pair, then saves it so MainActivity starts on the activated screen.
     */
    private fun launchActivated() {
        store.save(Activation("12345678", "Gold", RedeemApi.redeem("12345678").config))
        launch()
    }

    private fun activate(code: String) {
        // onNode needs a single match, so the activation screen must hold exactly one editable
        // field.
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Activate").performClick()
    }

    /**
     * Advances one frame per poll because answerVpnPermission turns autoAdvance off; without it,
     * text from later recompositions would never appear and the wait would fail after 5000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun answerVpnPermission(resultCode: Int) = scenario.onActivity {
        // The connected card pulses without end: time moves only when the test says so
        compose.mainClock.autoAdvance = false
        // Delivers resultCode to the last activity started for a result, the permission request
        // opened by the toggle; RESULT_OK leads on to connecting, RESULT_CANCELED should leave the
        // tunnel untouched.
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
    }

    private fun connect() {
        launchActivated()
        compose.onNodeWithContentDescription("Toggle VPN").performClick()
        answerVpnPermission(Activity.RESULT_OK)
        waitFor("Connected")
    }

    /**
     * The first scenario is closed so that the second launch starts fresh, with the saved
     * activation.
     */
    @Test
    fun startsOnActivationScreenOrOnSavedActivation() {
        launch()
        compose.onNodeWithText("Enter purchase code").assertExists()
        scenario.close()

        launchActivated()
        compose.onNodeWithText("Tap to connect").assertExists()
        compose.onNodeWithText("Plan: Gold").assertExists()
    }

    @Test
    fun soldCodeActivatesAndIsSaved() {
        launch()
        activate("12345678")
        waitFor("Plan: Gold")
        // Closing and relaunching shows the plan came from the store rather than from the first
        // activity's state.
        scenario.close()

        launch()
        compose.onNodeWithText("Plan: Gold").assertExists()
    }

    @Test
    fun refusedCodeShowsServiceMessageAndSavesNothing() {
        launch()
        // 87654321 is not among the server's plans, so it answers 404 with this error text, which
        // RedeemApi throws and the screen shows.
        activate("87654321")
        waitFor("This code is not valid")
        assertNull(store.get())
    }

    /**
     * Input that breaks the rules is dropped whole, not trimmed: 12a leaves the field empty, and
     * adding 89 to 1234567 would make nine digits, so the field keeps 1234567.
     */
    @Test
    fun codeFieldKeepsAtMostEightDigits() {
        launch()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("12a")
        field.assert(hasText(""))
        field.performTextInput("1234567")
        compose.onNodeWithText("Activate").assertIsNotEnabled()
        field.performTextInput("89")
        field.assert(hasText("1234567"))
    }

    @Test
    fun storeRefusesBadActivations() {
        val config = RedeemApi.redeem("12345678").config
        // save returns false for a seven-digit code or a blank config; a config with only a [Peer]
        // section, or only an [Interface] with an address, still leaves get() null.
        assertFalse(store.save(Activation("1234567", "Gold", config)))
        assertFalse(store.save(Activation("12345678", "Gold", " ")))
        store.save(Activation("12345678", "Gold", "[Peer]\nPublicKey = x"))
        assertNull(store.get())
        store.save(Activation("12345678", "Gold", "[Interface]\nAddress = 10.66.0.2/32"))
        assertNull(store.get())
    }

    @Test
    fun serverChipListsServiceLocations() {
        launchActivated()
        compose.onNodeWithText("Server").performClick()
        waitFor("Singapore")
        compose.onNodeWithText("Server locations").assertExists()
        compose.onNodeWithText("Singapore").performClick()
        // Singapore's status is soon, so tapping it only shows this toast and keeps India
        // selected.
        assertEquals("Singapore is coming soon — staying on India for now", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Server locations").assertDoesNotExist()
    }

    @Test
    fun unreachableServiceListsIndiaAlone() {
        launchActivated()
        // Closing the server before recreate makes the location fetch fail, and the list then
        // shows India alone.
        service.close()
        scenario.recreate()
        compose.onNodeWithText("Server").performClick()
        waitFor("India")
        compose.onNodeWithText("Singapore").assertDoesNotExist()
    }

    @Test
    fun toggleConnectsAndDisconnects() {
        connect()
        compose.onNodeWithText("Protected").assertExists()
        // pakindia is the tunnel name VpnManager.connect uses, so the shadow records its state
        // under that key.
        assertEquals(Tunnel.State.UP, ShadowGoBackend.states["pakindia"])

        compose.onNodeWithContentDescription("Toggle VPN").performClick()
        waitFor("Tap to connect")
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states["pakindia"])
    }

    @Test
    fun refusedPermissionStaysDisconnected() {
        launchActivated()
        compose.onNodeWithContentDescription("Toggle VPN").performClick()
        answerVpnPermission(Activity.RESULT_CANCELED)
        compose.onNodeWithText("Tap to connect").assertExists()
        // No entry means setState was never called, not even with DOWN.
        assertNull(ShadowGoBackend.states["pakindia"])
    }

    @Test
    fun changeCodeTakesTunnelDownAndForgetsActivation() {
        connect()
        compose.onNodeWithText("Use a different code").performClick()
        waitFor("Enter purchase code")
        // VpnManager.disconnect is a suspend call on Dispatchers.IO, so DOWN may arrive after the
        // screen changes; the test polls for it.
        compose.waitUntil(5000) { ShadowGoBackend.states["pakindia"] == Tunnel.State.DOWN }
        assertNull(store.get())
    }

    @Test
    fun purchaseLinkOpensPricingPage() {
        launch()
        compose.onNodeWithText("Don't have a code? Get PakIndia VPN").performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(PURCHASE_URL, started.dataString)
        }
    }
}
