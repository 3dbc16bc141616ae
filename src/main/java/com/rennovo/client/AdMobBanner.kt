/*
 * Shows a bottom banner ad in Compose, and shows a fixed-height placeholder until the caller
 * allows requests and an Activity can be found behind the context. Once both hold, it measures the
 * available width, computes an anchored adaptive size for it, creates an AdView keyed to activity,
 * width and orientation, and loads one ad into that view. Load, impression and refresh events go
 * to the analytics callback. When width or orientation changes, a new AdView replaces the old one,
 * and the old one is destroyed when its DisposableEffect is disposed. Debug builds show status
 * text until the ad loads.
 */
package com.rennovo.client

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

@Composable
internal fun AdMobBottomBanner(
    readyToRequest: Boolean,
    waitingMessage: String,
    onAnalyticsEvent: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This check comes before any context lookup, so no AdView is built and no request is sent
    // until the caller says it is ready.
    if (!readyToRequest) {
        BannerPlaceholder(message = waitingMessage, modifier = modifier)
        return
    }

    val context = LocalContext.current
    // The AdView and the adaptive size both need an Activity, not just any Context, so the lookup
    // is cached per context.
    val activity = remember(context) { context.findActivity() }
    if (activity == null) {
        BannerPlaceholder(
            message = "Ad view is waiting for its activity",
            modifier = modifier,
        )
        return
    }

    val orientation = LocalConfiguration.current.orientation
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .requiredHeightIn(min = 50.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Width in dp is truncated to an Int and floored at 1, so a zero-width layout still passes
        // a positive width. For example, 411.7dp becomes 411, and 0dp becomes 1.
        val availableWidth = maxWidth.value.toInt().coerceAtLeast(1)
        val adSize = remember(availableWidth, orientation) {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, availableWidth)
        }
        // The keys cover every input of adSize plus the activity, so a rotation or width change
        // produces a fresh AdView. The three state flags below are keyed to the view, so they
        // start over for each new one.
        val adView = remember(activity, availableWidth, orientation) { AdView(activity) }
        var loadRequested by remember(adView) { mutableStateOf(false) }
        var loadStatus by remember(adView) { mutableStateOf("Requesting Google test ad…") }
        var loaded by remember(adView) { mutableStateOf(false) }

        // AndroidView calls its factory only once, so it is keyed to adView to attach each new one.
        key(adView) {
            AndroidView(
                factory = { adView },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(adSize.height.dp),
            )
        }

        // The loadRequested flag limits each AdView to a single loadAd call, even if this effect
        // starts again while the same view is kept.
        LaunchedEffect(adView, adSize) {
            if (!loadRequested) {
                loadRequested = true
                AdLog.debug("Banner requested: ${availableWidth}dp x ${adSize.height}dp")
                adView.loadAd(
                    BannerAdRequest.Builder(AdConfig.bannerAdUnitId, adSize).build(),
                    object : AdLoadCallback<BannerAd> {
                        override fun onAdLoaded(ad: BannerAd) {
                            AdLog.debug("Banner loaded")
                            onAnalyticsEvent("banner_loaded")
                            // Setting this flag hides the debug status text.
                            loaded = true
                            // The event and refresh callbacks are attached only after a successful
                            // load, so impressions and refreshes are reported only for a loaded
                            // ad.
                            ad.adEventCallback = object : BannerAdEventCallback {
                                override fun onAdImpression() {
                                    AdLog.debug("Banner impression recorded")
                                    onAnalyticsEvent("banner_visible")
                                }
                            }
                            ad.bannerAdRefreshCallback = object : BannerAdRefreshCallback {
                                override fun onAdRefreshed() {
                                    AdLog.debug("Banner refreshed")
                                    onAnalyticsEvent("banner_refresh")
                                }

                                override fun onAdFailedToRefresh(adError: LoadAdError) {
                                    // A failed refresh is only logged. It sends no analytics
                                    // event, and loaded stays true, so no status text comes back.
                                    AdLog.warning("Banner refresh failed: $adError")
                                }
                            }
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // The status text changes only on failure. Because loaded stays false,
                            // debug builds go on showing this error message.
                            loadStatus = "Test ad unavailable: $adError"
                            AdLog.warning("Banner failed to load: $adError")
                        }
                    },
                )
            }
        }

        // Release builds never show the status line.
        if (BuildConfig.DEBUG && !loaded) {
            Text(
                text = loadStatus,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 2,
            )
        }

        // This is keyed on adView, so the old view is destroyed when it is replaced or when the
        // banner leaves composition. Each new view gets its own effect.
        DisposableEffect(adView) {
            onDispose {
                adView.destroy()
                AdLog.debug("Banner destroyed")
            }
        }
    }
}

/**
 * Its fixed 50dp height matches the banner's minimum height, so switching to the real banner does
 * not collapse the slot.
 */
@Composable
private fun BannerPlaceholder(message: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Release builds show a generic label in place of the diagnostic message.
        Text(
            text = if (BuildConfig.DEBUG) message else "Advertisement",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

/**
 * Follows the baseContext chain of wrappers until it reaches an Activity. It returns null if the
 * chain ends at a context that is not a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
