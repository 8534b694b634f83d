package com.zalrezo.app

/** UI states of the VPN connection. */
enum class ConnectionUiState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
