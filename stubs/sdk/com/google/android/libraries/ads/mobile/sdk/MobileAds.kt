// Stand-in for Google's next-gen Mobile Ads SDK, which no registry here serves: only the members
// the app calls. Initialisation completes at once; a banner load shows a plain placeholder view.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig

object MobileAds {
    fun initialize(context: Context, config: InitializationConfig, listener: () -> Unit) {
        require(config.applicationId.isNotBlank()) { "An application id is required" }
        listener()
    }
}
