/*
 * Starts the mobile ads SDK at most once per process on a background IO coroutine and publishes
 * progress as a StateFlow. initialize moves state from NOT_STARTED to INITIALIZING, then to READY
 * when the SDK's completion callback fires, or to FAILED if the initialize call throws.
 */
package com.rennovo.client

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AdMobRuntime {
    private val initializationStarted = AtomicBoolean(false)
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(AdMobInitializationState.NOT_STARTED)
    val state: StateFlow<AdMobInitializationState> = _state.asStateFlow()

    /**
     * Initializes the standalone SDK once, only with the Application process context.
     */
    fun initialize(context: Context) {
        // When ads are disabled, state stays NOT_STARTED; compareAndSet lets only the first caller
        // proceed, even across threads, so later calls return silently.
        if (!AdConfig.enabled || !initializationStarted.compareAndSet(false, true)) return

        _state.value = AdMobInitializationState.INITIALIZING
        val applicationContext = context.applicationContext

        backgroundScope.launch {
            // Only a throw from the initialize call itself leads to FAILED; the started flag is
            // never reset, so no retry happens.
            runCatching {
                MobileAds.initialize(
                    applicationContext,
                    InitializationConfig.Builder(AdConfig.appId).build()
                ) {
                    _state.value = AdMobInitializationState.READY
                    AdLog.debug("AdMob SDK adapter initialization completed")
                }
            }.onFailure { error ->
                _state.value = AdMobInitializationState.FAILED
                AdLog.warning("AdMob SDK initialization failed: ${error.message}")
            }
        }
    }
}
