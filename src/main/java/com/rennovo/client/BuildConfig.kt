package com.rennovo.client

/**
 * Build values of this debug build. The ad IDs are Google's published sample IDs, which always
 * serve test ads.
 */
internal object BuildConfig {
    const val DEBUG = true
    /** The source revision this build was made from, as release manifests name it. */
    const val BUILD_REVISION = "0c4e1a7d2b95"
    const val ADMOB_APP_ID = "ca-app-pub-3940256099942544~3347511713"
    const val ADMOB_BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/9214589741"
}
