// Stand-in for the Mobile Ads SDK's banner classes (see MobileAds.kt). The "ad" is a plain
// placeholder view labelled as a test ad; one impression is reported once it has been shown.
package com.google.android.libraries.ads.mobile.sdk.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import kotlin.math.roundToInt

/** Sizes in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The standard banner's 320 x 50 proportion, kept between 50 and 90 dp high. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, (width * 50 / 320.0).roundToInt().coerceIn(50, 90))
    }
}

class BannerAdRequest private constructor(val adUnitId: String, val adSize: AdSize) {
    class Builder(private val adUnitId: String, private val adSize: AdSize) {
        fun build() = BannerAdRequest(adUnitId, adSize)
    }
}

interface BannerAdEventCallback {
    fun onAdImpression() {}
}

interface BannerAdRefreshCallback {
    fun onAdRefreshed() {}
    fun onAdFailedToRefresh(adError: LoadAdError) {}
}

class BannerAd internal constructor() {
    var adEventCallback: BannerAdEventCallback? = null
    var bannerAdRefreshCallback: BannerAdRefreshCallback? = null
}

class AdView(context: Context) : FrameLayout(context) {
    private var destroyed = false

    /**
     * Any non-blank ad unit id loads a local placeholder with no network request, unlike the real
     * SDK, whose loads can fail.
     */
    fun loadAd(request: BannerAdRequest, callback: AdLoadCallback<BannerAd>) {
        post {
            if (destroyed) return@post
            if (request.adUnitId.isBlank()) {
                callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit id"))
                return@post
            }
            val ad = BannerAd()
            val placeholder = TextView(context).apply {
                text = "Test ad"
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F))
            }
            removeAllViews()
            addView(placeholder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            callback.onAdLoaded(ad)
            // Runs after the placeholder has been laid out and drawn.
            placeholder.post { if (!destroyed) ad.adEventCallback?.onAdImpression() }
        }
    }

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
