/*
 * Wraps the consent SDK so callers get a plain AdConsentResult instead of SDK types. gatherConsent
 * refreshes consent info and shows a form if one is needed, and showPrivacyOptions opens the
 * privacy form. Each path ends by building a result through currentResult and passing it to the
 * callback.
 */
package com.rennovo.client

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Small UMP facade. It exposes only SDK-independent state to the app layer.
 */
class AdConsentManager(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context.applicationContext)

    fun gatherConsent(activity: Activity, onComplete: (AdConsentResult) -> Unit) {
        val parameters = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            parameters,
            {
                // Runs only after a successful info update; the SDK shows the form only when it
                // decides one is required.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) AdLog.warning("Consent form unavailable: $formError")
                    onComplete(currentResult(formError?.toString()))
                }
            },
            { requestError ->
                AdLog.warning("Consent update failed: $requestError")
                // Even on failure, the callback still gets the status the SDK already holds, with
                // the error text as diagnostic.
                onComplete(currentResult(requestError.toString()))
            }
        )
    }

    fun showPrivacyOptions(activity: Activity, onComplete: (AdConsentResult) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (formError != null) AdLog.warning("Privacy options unavailable: $formError")
            onComplete(currentResult(formError?.toString()))
        }
    }

    /**
     * diagnostic is null when no error occurred; privacyOptionsRequired is true only for status
     * REQUIRED, so other statuses count as not required.
     */
    private fun currentResult(diagnostic: String? = null): AdConsentResult = AdConsentResult(
        canRequestAds = consentInformation.canRequestAds(),
        privacyOptionsRequired =
            consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED,
        diagnostic = diagnostic
    )
}
