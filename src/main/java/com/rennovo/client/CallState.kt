package com.rennovo.client

enum class CallState {
    IDLE,
    RINGING,
    CONNECTED,
}
