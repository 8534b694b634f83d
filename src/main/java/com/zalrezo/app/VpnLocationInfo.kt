package com.zalrezo.app

/** A server location of the VPN service; only [live] ones can be used. */
data class VpnLocationInfo(
    val id: String,
    val name: String,
    val flag: String,
    val live: Boolean,
)
