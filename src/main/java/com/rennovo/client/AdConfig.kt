/*
 * Reads the ad IDs from build config and checks their formats to decide whether ads are on.
 */
package com.rennovo.client

internal object AdConfig {
    private const val APP_ID_PATTERN = "ca-app-pub-[0-9]{16}~[0-9]{10}"
    private const val AD_UNIT_ID_PATTERN = "ca-app-pub-[0-9]{16}/[0-9]{10}"

    val appId: String = BuildConfig.ADMOB_APP_ID
    val bannerAdUnitId: String = BuildConfig.ADMOB_BANNER_AD_UNIT_ID
    /**
     * Computed once when the object is first used; a blank or malformed ID leaves ads off.
     */
    val enabled: Boolean = isValidAppId(appId) && isValidBannerAdUnitId(bannerAdUnitId)

    /**
     * matches requires the whole string to fit the pattern, so any surrounding text fails.
     */
    fun isValidAppId(value: String): Boolean =
        Regex(APP_ID_PATTERN).matches(value)

    fun isValidBannerAdUnitId(value: String): Boolean =
        Regex(AD_UNIT_ID_PATTERN).matches(value)
}
