/*
 * Stores SDK state in one private preferences file: accumulated banner size and ad format bits, an
 * app version stamp and expiry timestamps. The save functions OR new bits into the stored ones.
 * They first call checkPrefsVersion, which clears the cached keys and restamps the version when
 * the app version changed, so old bits are dropped after an app update.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingLogBuilder
import com.cleversolutions.ads.bidding.ErrorLogger

fun Context.getPrefs(): SharedPreferences =
    getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)

fun SharedPreferences.saveBannerSize(context: Context, size: AdSize) {
    try {
        val mappedSize = size.findClosestSize()
        // Bit layout: 8 for adaptive, 32 for inline, plus 16 for an inline size with no standard
        // match, plus 1, 2 or 4 for the matched standard size. An adaptive size closest to BANNER
        // gives 9, and an unmatched inline size gives 48.
        val value = 0 or when {
            size.isAdaptive() -> 8
            size.isInline() -> if (mappedSize == null) 16 + 32 else 32
            else -> 0
        } or when (mappedSize) {
            AdSize.BANNER -> 1
            AdSize.LEADERBOARD -> 2
            AdSize.MEDIUM_RECTANGLE -> 4
            else -> 0
        }
        edit {
            if (checkPrefsVersion(context, this@saveBannerSize)) {
                val saved = getInt("using_banner_size", 0)
                // When all bits are already stored, returning here leaves the editor unapplied, so
                // nothing is written.
                if (saved and value == value) return
                putInt("using_banner_size", saved or value)
            } else {
                // After a version reset the stored bits are replaced instead of merged.
                putInt("using_banner_size", value)
            }
        }
    } catch (t: Throwable) {
        ErrorLogger.log(t, BiddingLogBuilder.build("Save banner size", ": "), "CAS", t)
    }
}

/**
 * Returns the union of formats and the stored bits; for example, stored 3 and formats 4 give 7.
 * When nothing new is added it returns before the edit is applied. On error it returns formats
 * unchanged.
 */
fun SharedPreferences.saveUsedFormats(context: Context, formats: Int): Int {
    return try {
        var result = formats
        edit {
            if (checkPrefsVersion(context, this@saveUsedFormats)) {
                val saved = getInt("using_ad_formats", 0)
                result = result or saved
                if (saved == result) return result
            }
            putInt("using_ad_formats", result)
        }
        result
    } catch (t: Throwable) {
        ErrorLogger.log(t, BiddingLogBuilder.build("Save used formats", ": "), "CAS", t)
        formats
    }
}

fun SharedPreferences.Editor.checkPrefsVersion(context: Context, prefs: SharedPreferences): Boolean {
    if (Session.isPrefsChecked()) return true
    Session.initPrefs()
    Session.appInfo.loadAppVersion(context)
    // Adds the low 32 bits of the version code to the high 32 bits on API 28 and up. A code with
    // high part 2 and low part 5 gives 7.
    var version = Session.appInfo.appVersionCode.toInt()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        version += (Session.appInfo.appVersionCode shr 32).toInt()
    }
    val savedVersion = prefs.getInt("prefs_version", -1)
    // A missing stamp (-1) counts as a first run: nothing is removed, the version is written and
    // false is returned.
    if (savedVersion > 0) {
        if (savedVersion == version) return true
        remove("using_banner_size")
        remove("using_ad_formats")
        remove("pref_collect_analytics")
        remove("pref_load_mode")
        remove("pref_inter_interval")
        remove("pref_banner_refresh")
        remove("pref_allow_inter_for_rew")
    }
    putInt("prefs_version", version)
    return false
}

/**
 * A null value writes nothing and reports the stored boolean, or null when the key was never
 * saved.
 */
fun SharedPreferences.Editor.putOptionalBoolean(prefs: SharedPreferences, key: String, value: Boolean?): Boolean? {
    if (value == null) {
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }
    putBoolean(key, value)
    return value
}

/**
 * The key holds epoch milliseconds as a string. With hours 24, the key is expired once the current
 * time passes the stamp plus 86,400,000 ms. A missing, empty or unparseable stamp counts as
 * expired.
 */
fun SharedPreferences.isExpired(key: String, hours: Long): Boolean {
    val timestamp = getString(key, null)
    if (timestamp.isNullOrEmpty()) return true
    return runCatching {
        timestamp.toLong() + hours * 3600000L < System.currentTimeMillis()
    }.getOrDefault(true)
}
