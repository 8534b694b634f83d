/*
 * Immutable value holding an activation code, plan name and config text.
 */
package com.zalrezo.app

data class Activation(
    val code: String,
    val planName: String,
    val config: String,
)
