package com.rennovo.client

import kotlinx.coroutines.delay

internal class ReconnectTask(
    private val client: NoidClient,
    private val waitSeconds: Double,
    private val token: Int,
) {
    suspend fun run() {
        // Fractional seconds are kept by scaling to milliseconds first, so 1.5 waits 1500 ms
        // before the checks run.
        delay((waitSeconds * 1000).toLong())
        // Skip if the user disconnected, a connection already exists, or a newer attempt took over.
        if (
            !client.manualDisconnect &&
            client.socket == null &&
            client.httpTransport == null &&
            token == client.generation
        ) {
            // Reconnects to the client's current host and port, read after the wait rather than
            // when the task was made.
            client.connect(client.host, client.port)
        }
    }
}
