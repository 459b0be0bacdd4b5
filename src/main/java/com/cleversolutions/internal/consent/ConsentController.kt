/*
 * Holds the consent-flow settings taken from the manager builder, presents the consent flow
 * automatically at most once, and supplies the privacy policy link with a fallback. Three fields
 * are shared by its members. applyBuilder fills flowDisabled and policyUrl. autoPresent reads
 * flowDisabled and then sets it, so it acts only on its first call. reset clears presented and
 * policyUrl, but it leaves flowDisabled alone.
 */
package com.cleversolutions.internal.consent

import android.util.Log
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.services.Session

class ConsentController {
    private var presented = false
    private var policyUrl: String? = null
    /**
     * This is set when the builder disables the flow and also on the first autoPresent call. No
     * member clears it, so each instance can try auto-presenting only once.
     */
    private var flowDisabled = false

    fun applyBuilder(builder: ManagerBuilderImpl) {
        // With no consentFlow on the builder, nothing changes, and any earlier policyUrl is kept.
        builder.consentFlow?.apply {
            if (!isEnabled) {
                flowDisabled = true
                if (Session.instance.isLogEnabled)
                    Log.d("CAS", "Auto present Consent flow is disabled")
            }
            // The link is copied even when the flow is disabled, so privacyPolicyUrl still returns
            // the app's link in that case.
            policyUrl = this.privacyPolicyUrl
        }
    }

    val isPresented: Boolean
        get() = presented

    fun reset() {
        presented = false
        policyUrl = null
        // flowDisabled is not cleared here, so after a reset autoPresent still returns at once if
        // it has already run.
        Session.instance.resetConsent()
    }


    fun autoPresent() {
        if (flowDisabled) return
        // This is set before the check, so a call made when the flow is not required still uses up
        // the single attempt.
        flowDisabled = true
        val session = Session.instance
        if (session.getConsentState().isFlowRequired()) {
            presented = true
            if (session.isLogEnabled)
                Log.d(
                    "CAS",
                    "The consent flow is presented automatically. " +
                            "If you don't want to ask the user's consent, then call \n" +
                            "CAS.buildManager().withConsentFlow(ConsentFlow(false))." +
                            "initialize(this)"
                )
            // The presenter runs through CASHandler.main and gets whatever activityOrNull returns
            // at this moment, which may be null.
            CASHandler.main(ConsentPresenter(session.getActivityHolder().activityOrNull))
        }
    }

    /**
     * Returns the privacy policy URL of the consent flow if set, or the default URL.
     * @return Privacy policy URL
     */
    val privacyPolicyUrl: String
        get() {
            var url = policyUrl
            // Both null and an empty link from the builder fall through to the built-in default.
            if (url.isNullOrEmpty()) {
                if (Session.instance.isLogEnabled)
                    Log.d(
                        "CAS",
                        "The consent flow have no link to App's Privacy policy. " +
                                "If you would like to present a link in consent dialog, " +
                                "then call\n" +
                                "CAS.buildManager().withConsentFlow(" +
                                "ConsentFlow().withPrivacyPolicy(\"url\")).initialize(this)"
                    )
                url = "https://ads-sdk.example/privacy-policy.html"
            }
            return url
        }
}
