/*
 * Runs a code activation as a suspend step: it shows loading, clears the error, redeems the code
 * on the IO dispatcher, saves the resulting Activation and publishes it to the activity. Any
 * exception becomes an error message, and loading is switched off in every outcome.
 */
package com.zalrezo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityActivateCodeClosure(
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
    private val code: String,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onLoading(true)
        onError(null)

        try {
            // Redeeming runs off the caller's thread; if it throws, nothing is saved or published.
            val redeemed = withContext(Dispatchers.IO, MainActivityActivateCodeResultClosure1x1(code))
            val next = Activation(
                code = code,
                planName = redeemed.planName,
                config = redeemed.config
            )

            val saved = withContext(Dispatchers.IO) { activity.activationStore.save(next) }
            if (!saved) {
                // When the save fails, the activity keeps its previous activation.
                onError("Activated, but could not save on this device. Try again.")
            } else {
                activity.activation.value = next
                // Prefer the stored copy when it can be read back
                activity.activation.value = activity.activationStore.get() ?: next
            }
        } catch (error: Exception) {
            onError(error.message ?: "Unable to activate this code")
        } finally {
            onLoading(false)
        }
    }
}
