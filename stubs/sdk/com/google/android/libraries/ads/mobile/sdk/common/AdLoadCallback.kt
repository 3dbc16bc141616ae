// Stand-in for the Mobile Ads SDK's load callback and error (see MobileAds.kt).
package com.google.android.libraries.ads.mobile.sdk.common

interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T)
    fun onAdFailedToLoad(adError: LoadAdError)
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code): $message"
}
