/*
 * Draws the VPN app's screens with Jetpack Compose from state supplied by the caller, and passes
 * taps back through callbacks instead of changing that state itself. PakIndiaApp places a fixed
 * TopBar above either ActivationScreen, when no Activation is held, or ConnectCard, and overlays
 * LocationPickerDialog while showLocationPicker is true. The only state kept here is
 * ActivationScreen's code, error and loading values; onActivate writes the last two through the
 * callbacks it is handed. ConnectCard works out connected and transitioning flags from
 * ConnectionUiState and uses transitioning to lock its controls while a connect or disconnect is
 * under way.
 */
package com.zalrezo.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

internal const val PURCHASE_URL = "https://vpn-shop.example/pricing"

/**
 * Palette shared by every composable in this file; TextColor and Muted2Color are internal, so
 * other files in the module can use them too.
 */
private val BgColor = Color(0xFF08080F)
private val SurfaceColor = Color(0xFF121220)
private val SurfaceHiColor = Color(0xFF191929)
private val BorderColor = Color(0xFF24243A)
internal val TextColor = Color(0xFFF3F3F8)
private val MutedColor = Color(0xFFA3A3BD)
internal val Muted2Color = Color(0xFF6B6B86)
private val PurpleStart = Color(0xFF6D28D9)
private val PurpleEnd = Color(0xFFC084FC)
private val TealColor = Color(0xFF2DD4BF)
private val RedColor = Color(0xFFF87171)

/**
 * Fills the top bar badge, the enabled Activate button and the power button while connected.
 */
private val BrandGradient = Brush.linearGradient(colors = listOf(PurpleStart, Color(0xFF8B5CF6), PurpleEnd))

/**
 * Renders the VPN activation + connect UI.
 *
 * @param activation if null, shows the activation screen; otherwise shows the connect card.
 * @param state the connection state.
 * @param locations server list; empty shows a loading indicator in the location picker.
 * @param showLocationPicker whether the location picker dialog is visible.
 * @param onToggle called on the power-button tap (connect/disconnect).
 * @param onActivate called with the 8-digit code when the user taps Activate, plus callbacks
 * for reporting an error message and the loading state.
 * @param onPurchase called when the user taps "Get PakIndia VPN".
 * @param onChangeCode called when the user taps "Use a different code".
 * @param onOpenLocationPicker called when the server chip is tapped.
 * @param onDismissLocationPicker called to close the picker.
 * @param onSelectComingSoon passed to the location rows of the picker.
 */
@Composable
fun PakIndiaApp(
    activation: Activation?,
    state: ConnectionUiState,
    locations: List<VpnLocationInfo>,
    showLocationPicker: Boolean,
    onToggle: () -> Unit,
    onActivate: (code: String, onError: (String?) -> Unit, onLoading: (Boolean) -> Unit) -> Unit,
    onPurchase: () -> Unit,
    onChangeCode: () -> Unit,
    onOpenLocationPicker: () -> Unit,
    onDismissLocationPicker: () -> Unit,
    onSelectComingSoon: (String) -> Unit,
) {
    // Only background and surface are overridden; every other colour role keeps the dark-scheme
    // default, which still reaches parts not coloured explicitly, such as the OutlinedTextField's
    // border and cursor.
    MaterialTheme(
        colorScheme = darkColorScheme(
            background = BgColor,
            surface = SurfaceColor,
        ),
    ) {
        // The dialog sits inside this Surface but outside the Column, so it opens over either
        // screen without changing the Column's layout.
        Surface(modifier = Modifier.fillMaxSize(), color = BgColor) {
            // safeDrawingPadding keeps the top bar and card clear of the system bars and display
            // cutouts.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopBar()
                // weight(1f) gives this Box all the height left under TopBar, so the card is
                // centred in the remaining space instead of sitting just below the bar.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // Switching branches removes ActivationScreen from composition, so its
                    // remembered code, error and loading are lost; returning to a null activation
                    // starts with an empty field.
                    if (activation == null) {
                        ActivationScreen(onActivate = onActivate, onPurchase = onPurchase)
                    } else {
                        ConnectCard(
                            state = state,
                            planName = activation.planName,
                            onToggle = onToggle,
                            onChangeCode = onChangeCode,
                            onOpenLocationPicker = onOpenLocationPicker,
                        )
                    }
                }
            }

            // Whether the picker shows is decided only by the caller; the dialog's close paths
            // just call onDismissLocationPicker and leave this flag for the caller to change.
            if (showLocationPicker) {
                LocationPickerDialog(
                    locations = locations,
                    onDismiss = onDismissLocationPicker,
                    onSelectComingSoon = onSelectComingSoon,
                )
            }
        }
    }
}

@Composable
private fun TopBar() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(BrandGradient),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = "PakIndia",
            color = TextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Placed right after the previous Text with no spacer, so both words read as one bold
        // wordmark with no gap.
        Text(
            text = "VPN",
            color = Color(0xFFA855F7),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun ActivationScreen(
    onActivate: (code: String, onError: (String?) -> Unit, onLoading: (Boolean) -> Unit) -> Unit,
    onPurchase: () -> Unit,
) {
    // These three values live only while this screen is composed; the Activate callbacks below are
    // the sole writers of error and loading.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // The first padding insets the card from the screen edges and the second, applied after clip
    // and background, pads the content inside the card.
    Column(
        modifier = Modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .padding(horizontal = 28.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(SurfaceColor.copy(alpha = 0.72f))
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Lock icon.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(SurfaceHiColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                tint = MutedColor,
                modifier = Modifier.size(28.dp),
            )
        }
        Spacer(Modifier.height(20.dp))

        Text(
            text = "Enter purchase code",
            color = TextColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Get your 8-digit code from your dashboard after purchasing a plan.",
            color = MutedColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))

        // Code input.
        OutlinedTextField(
            value = code,
            onValueChange = { input ->
                if (input.length <= 8 && input.all { it.isDigit() }) {
                    // Only reached for zero to eight digits, so code never holds anything else.
                    code = input
                }
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = TextColor,
                fontSize = 20.sp,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
            ),
            placeholder = {
                Text(
                    text = "00000000",
                    color = Muted2Color,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )

        // Error text.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            // The elvis fallback is only there because error is a delegated var that smart casts
            // cannot narrow; the null check above already holds.
            Text(
                text = error ?: "",
                color = RedColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(18.dp))

        // Activate button.
        val activateEnabled = code.length == 8 && !loading
        // Both branches yield a Brush because background is given one value from an if-expression;
        // a two-stop gradient of a single colour stands in for a flat disabled fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (activateEnabled) BrandGradient
                    else Brush.linearGradient(colors = listOf(SurfaceHiColor, SurfaceHiColor)),
                )
                .clickable(enabled = activateEnabled) {
                    // Each lambda writes straight into this screen's state, so onActivate can set
                    // or clear the error and start or stop the spinner, even later, while this
                    // screen is still composed.
                    onActivate(code, { error = it }, { loading = it })
                },
            contentAlignment = Alignment.Center,
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // The colour follows only the code length, not loading, but this text is hidden
                // while loading, so the result matches activateEnabled whenever the text is
                // visible.
                Text(
                    text = "Activate",
                    color = if (code.length == 8) Color.White else MutedColor,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Purchase link.
        Row(
            modifier = Modifier.clickable { onPurchase() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Don't have a code? Get PakIndia VPN",
                color = Color(0xFFA855F7),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = Color(0xFFA855F7),
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

@Composable
private fun ConnectCard(
    state: ConnectionUiState,
    planName: String,
    onToggle: () -> Unit,
    onChangeCode: () -> Unit,
    onOpenLocationPicker: () -> Unit,
) {
    // DISCONNECTED gives neither flag; only CONNECTED shows the pulse ring and the gradient
    // button, and only the two -ING states show a spinner and lock the controls.
    val connected = state == ConnectionUiState.CONNECTED
    val transitioning = state == ConnectionUiState.CONNECTING || state == ConnectionUiState.DISCONNECTING

    // Pulse animation for connected ring.
    val pulseTransition = rememberInfiniteTransition(label = "pulse")
    // The transition runs on every recomposition of this card, even when not connected, but its
    // value is only read by the ring. It goes from 1 to 1.12 over 1200 ms and back, so the 140 dp
    // ring grows to about 156.8 dp.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )

    Column(
        modifier = Modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .padding(horizontal = 28.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(SurfaceColor.copy(alpha = 0.72f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Power button with pulse ring.
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // Pulse ring (only when connected).
                if (connected) {
                    // Drawn first, so the 128 dp button sits on top and only the ring's outer
                    // band, at least 6 dp wide, shows around it.
                    Box(
                        modifier = Modifier
                            .size(140.dp)
                            .scale(pulseScale)
                            .clip(CircleShape)
                            .background(Color(0xFF8B5CF6).copy(alpha = 0.20f)),
                    )
                }

                // Main button.
                Box(
                    modifier = Modifier
                        .size(128.dp)
                        .clip(CircleShape)
                        .background(if (connected) BrandGradient else Brush.linearGradient(listOf(SurfaceHiColor, SurfaceHiColor)))
                        .clickable(enabled = !transitioning) { onToggle() },
                    contentAlignment = Alignment.Center,
                ) {
                    if (transitioning) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color = Color.White,
                            strokeWidth = 3.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.PowerSettingsNew,
                            contentDescription = "Toggle VPN",
                            tint = if (connected) Color.White else MutedColor,
                            modifier = Modifier.size(44.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Status text.
            val statusLabel = when (state) {
                ConnectionUiState.CONNECTING -> "Connecting…"
                ConnectionUiState.DISCONNECTING -> "Disconnecting…"
                ConnectionUiState.CONNECTED -> "Connected"
                ConnectionUiState.DISCONNECTED -> "Tap to connect"
            }
            Text(
                text = statusLabel,
                color = TextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // The place text is fixed and does not depend on the locations list or on any picker
            // choice.
            Text(
                text = if (connected) "🇮🇳 India" else "You are unprotected",
                color = if (connected) TealColor else MutedColor,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(24.dp))

            // Status chips.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatChip(
                    label = "Status",
                    value = if (connected) "Protected" else "Unprotected",
                    accent = if (connected) TealColor else RedColor,
                )
                // Passing null during a transition makes StatChip add no clickable at all, so the
                // picker cannot be opened mid-connect or mid-disconnect.
                StatChip(
                    label = "Server",
                    value = "🇮🇳 India",
                    accent = TextColor,
                    onClick = if (!transitioning) onOpenLocationPicker else null,
                )
            }

            Spacer(Modifier.height(6.dp))

            // Plan name.
            Text(
                text = "Plan: $planName",
                color = Muted2Color,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(18.dp))

            // Change code link.
            Text(
                text = "Use a different code",
                color = Muted2Color,
                fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = !transitioning) { onChangeCode() },
            )
        }
    }
}

@Composable
private fun StatChip(label: String, value: String, accent: Color, onClick: (() -> Unit)? = null) {
    // clickable comes after clip and before padding, so the ripple follows the rounded shape and
    // the padding counts as part of the touch area. With a null onClick the chip is plain and not
    // interactive.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceHiColor)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = label, color = Muted2Color, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        // maxLines = 1 keeps both chips one line high so the Row stays even when a value is long.
        Text(text = value, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun LocationPickerDialog(
    locations: List<VpnLocationInfo>,
    onDismiss: () -> Unit,
    onSelectComingSoon: (String) -> Unit,
) {
    // Back presses and taps outside the dialog go through onDismissRequest, and the close icon
    // calls the same onDismiss, so every dismissal goes through one callback.
    Dialog(onDismissRequest = onDismiss) {
        // heightIn caps the dialog at 560 dp; a long list scrolls inside the LazyColumn instead of
        // pushing the dialog past that height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(SurfaceColor)
                .padding(vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Server locations",
                    color = TextColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                    tint = MutedColor,
                    modifier = Modifier
                        .size(20.dp)
                        .clickable { onDismiss() },
                )
            }
            Spacer(Modifier.height(4.dp))

            // An empty list always shows the spinner, so a list that loaded with no entries looks
            // the same as one still loading.
            if (locations.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(0xFF8B5CF6),
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                LazyColumn {
                    // Rows are keyed by position only, since key is null; contentType and each
                    // row's content are built by the named helpers from locations and
                    // onSelectComingSoon, called with the row index.
                    items(
                        count = locations.size,
                        key = null,
                        contentType = MainActivityLocationPickerDialogLambdaInlinedItemsDefaultClosure0x0x2x0x3(
                            MainActivityLocationPickerDialogLambdaInlinedItemsDefaultClosure0x0x2x0x1,
                            locations,
                        ),
                        itemContent = { index ->
                            MainActivityLocationPickerDialogLambdaInlinedItemsDefaultClosure0x0x2x0x4(locations, onSelectComingSoon)(this, index)
                        },
                    )
                }
            }
        }
    }
}
