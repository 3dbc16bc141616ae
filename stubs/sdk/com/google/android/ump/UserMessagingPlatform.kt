// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry here serves: only
// the members the app calls. Consent information updates succeed, no consent form is required, ads
// may be requested, and privacy options are REQUIRED; the forms complete without error.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    private val information = ConsentInformation()

    fun getConsentInformation(context: Context): ConsentInformation = information

    /** No form is required, so the listener hears at once that nothing was shown. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: (FormError?) -> Unit) {
        activity.runOnUiThread { listener(null) }
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: (FormError?) -> Unit) {
        activity.runOnUiThread { listener(null) }
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    @Volatile private var updated = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds(): Boolean = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        // Always succeeds and never calls onFailure, unlike the real SDK, whose update can fail.
        activity.runOnUiThread {
            updated = true
            onSuccess()
        }
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String) {
    override fun toString() = "FormError($errorCode): $message"
}
