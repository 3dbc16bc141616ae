package com.rennovo.client

enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    REGISTERING,
    ONLINE,
}
