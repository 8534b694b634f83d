/*
 * Wraps a code redemption as a suspend function value taking a CoroutineScope, which invoke
 * ignores.
 */
package com.zalrezo.app

import kotlinx.coroutines.CoroutineScope

/** Redeems [code] through [RedeemApi]. */
internal class MainActivityActivateCodeResultClosure1x1(
    private val code: String,
) : suspend (CoroutineScope) -> RedeemResult {
    override suspend fun invoke(scope: CoroutineScope): RedeemResult = RedeemApi.redeem(code)
}
