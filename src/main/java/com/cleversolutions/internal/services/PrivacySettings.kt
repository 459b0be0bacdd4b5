/*
 * Holds the user's GDPR, CCPA and COPPA states and answers per-network privacy queries for
 * mediated networks. States start unset and are filled by restoreState from preferences or by
 * saveConsent. After that, applyServerPolicy may fill still-unknown CCPA and COPPA states from
 * server flags, and it sets the policy mode and personalization. The status getters combine the
 * stored states with the policy mode, and a flag stored for a single network overrides them.
 */
package com.cleversolutions.internal.services

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.cleversolutions.ads.bidding.BiddingLogBuilder
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.mediation.MediationPrivacy
import com.cleversolutions.internal.RemoteData
import com.cleversolutions.internal.mediation.MediationNames

class PrivacySettings : MediationPrivacy {

    // -1 = not restored; GDPR: 1 = consent given, 2 = consent denied; CCPA: 1 = opted out, 2 = not opted out
    var gdprState = -1
    var ccpaState = -1
    // 0 = default; 1 = true; 2 = false
    var coppaState = 0
    private var policyMode: String? = null
    private var personalizedAds = true

    fun getPolicyMode(): String? = policyMode

    fun isPersonalizedAds(): Boolean = personalizedAds

    /**
     * Precedence: a stored 2 or policy "force" gives 2. Otherwise policy "none" or "gdpr" gives 0,
     * COPPA applying gives 1, and unset gives 0; any other case returns the stored state. For
     * example, policy "ccpa" with coppaState 1 returns 1.
     */
    fun getCcpaStatus(): Int {
        return if (ccpaState == 2 || policyMode == "force") 2
        else when {
            policyMode == "none" || policyMode == "gdpr" -> 0
            coppaState == 1 -> 1
            ccpaState == -1 -> 0
            else -> ccpaState
        }
    }

    /**
     * Mirrors getCcpaStatus with the values swapped. A stored 1 or "force" gives 1, "none" or
     * "ccpa" gives 0, and COPPA applying gives 2.
     */
    fun getGdprStatus(): Int {
        return if (gdprState == 1 || policyMode == "force") 1
        else when {
            policyMode == "none" || policyMode == "ccpa" -> 0
            coppaState == 1 -> 2
            gdprState == -1 -> 0
            else -> gdprState
        }
    }

    override fun hasConsentGDPR(net: String): Boolean? {
        val key = MediationNames.networkKey.keyFor(net) + "_gdpr"
        // A flag stored for this network wins over the shared status: "1", or "true" in any case,
        // means true, and any other stored text means false.
        readConsentFlag(key)?.let { return it }
        return when (getGdprStatus()) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    override fun isAppliesCOPPA(net: String): Boolean? {
        // Ignores the network; the default 0 maps to null.
        return when (coppaState) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    override fun isOutSaleCCPA(net: String): Boolean? {
        val key = MediationNames.networkKey.keyFor(net) + "_ccpa"
        readConsentFlag(key)?.let { return it }
        return when (getCcpaStatus()) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    /**
     * A state still unset in memory is read from prefs with a default of 0. A state already set is
     * written through editPref, which the caller must apply. COPPA uses 0 rather than -1 as unset.
     */
    fun restoreState(pref: SharedPreferences, editPref: SharedPreferences.Editor) {
        if (gdprState == -1) {
            gdprState = pref.getInt("privacy_gdpr", 0)
        } else {
            editPref.putInt("privacy_gdpr", gdprState)
        }
        if (ccpaState == -1) {
            ccpaState = pref.getInt("privacy_ccpa", 0)
        } else {
            editPref.putInt("privacy_ccpa", ccpaState)
        }
        if (coppaState == 0) {
            coppaState = pref.getInt("privacy_coppa", 0)
        } else {
            editPref.putInt("privacy_coppa", coppaState)
        }
    }

    fun applyServerPolicy(data: RemoteData) {
        data.policyMode?.let {
            if (Session.isDebug()) {
                Log.d("CAS", "Server apply privacy policy: $it")
            }
            policyMode = it
        }
        val flags = data.consentFlags
        // Bit 1 says COPPA is reported and bit 2 gives its value; bits 4 and 8 do the same for
        // CCPA. Each applies only while the state is 0, so a user choice or a state not yet
        // restored (-1) is kept. Flags 7 give coppaState 1 and ccpaState 2.
        if (coppaState == 0 && flags and 1 == 1) {
            coppaState = if (flags and 2 == 2) 1 else 2
        }
        if (ccpaState == 0 && flags and 4 == 4) {
            ccpaState = if (flags and 8 == 8) 1 else 2
        }
        // Requires gdprState 0 (unknown) or 1 (consent given), so only a stored denial disables
        // personalization.
        personalizedAds = data.personalizedFlag == 1 && coppaState != 1 && (gdprState == 0 || gdprState == 1)
    }

    /**
     * Consent gives GDPR 1 and CCPA 2, and refusal gives the opposite. Both are written at once; a
     * write failure is only logged, and the in-memory states stay changed.
     */
    fun saveConsent(value: Boolean) {
        if (value) {
            gdprState = 1
            ccpaState = 2
        } else {
            gdprState = 2
            ccpaState = 1
        }
        val context = Session.owner.context
        try {
            val prefs = context.getPrefs()
            prefs.edit {
                putInt("privacy_gdpr", gdprState)
                putInt("privacy_ccpa", ccpaState)
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Edit CAS Prefs failed", ": "), "CAS", t)
        }
    }

    private fun readConsentFlag(key: String): Boolean? {
        return Session.readPref(key)?.let {
            it == "1" || it.toBoolean()
        }
    }
}
