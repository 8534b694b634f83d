/*
 * Draws one row of a lazy location list: the flag, a spacer, then the name filling the remaining
 * width. Live locations use TextColor at semibold weight and ignore taps. Other locations use
 * Muted2Color at normal weight and pass their name to onSelectComingSoon when tapped.
 */
package com.zalrezo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivityLocationPickerDialogLambdaInlinedItemsDefaultClosure0x0x2x0x4(
    private val items: List<VpnLocationInfo>,
    private val onSelectComingSoon: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val loc = items[index]
        // Only locations that are not live yet react to taps
        val enabled = !loc.live
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) {
                    // This uses the same condition as enabled, so only non-live locations reach
                    // the callback.
                    if (!loc.live) {
                        onSelectComingSoon(loc.name)
                    }
                }
                .padding(horizontal = 20.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(loc.flag, fontSize = 20.sp)
            Spacer(modifier = Modifier.width(14.dp))
            // The weight gives the name the row's leftover width after the flag and spacer.
            Text(
                loc.name,
                color = if (loc.live) TextColor else Muted2Color,
                fontSize = 15.sp,
                fontWeight = if (loc.live) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
