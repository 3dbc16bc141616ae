/*
 * Stages of SDK start-up, set by AdMobRuntime.initialize.
 */
package com.rennovo.client

internal enum class AdMobInitializationState {
    NOT_STARTED,
    INITIALIZING,
    READY,
    FAILED
}
