package com.dorvefen.app.data

/** State of the messaging-relay link. */
enum class RelayStatus { DISABLED, CONNECTING, CONNECTED, RECONNECTING }
