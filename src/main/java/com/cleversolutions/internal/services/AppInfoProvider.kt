/*
 * Collects app and device identity data for ad requests and caches each value in a field that only
 * this class writes. applyRemoteData is the main entry point. It takes IP, country and app name
 * from server data, then fills the rest through the load methods, the telephony and network
 * security services, the screen check and the advertising ID lookup. Most loaders return early
 * once their field is set, so repeated calls reuse the first result and a failed lookup is retried
 * on the next call. The App Set ID and a missing global IP arrive later on other threads, through
 * a success listener and an IO task.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.WebSettings
import com.cleversolutions.ads.bidding.BiddingLogBuilder
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.mediation.MediationLogBuilder
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.RemoteData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class AppInfoProvider {

    var appVersion: String? = null
        private set

    var appVersionCode = 0L
        private set

    var appName: String? = null
        private set

    var globalIpv4: String? = null
        private set

    var globalIpv6: String? = null
        private set

    var userAgent: String? = null
        private set

    var countryIso3: String? = null
        private set

    var androidId: String? = null
        private set

    var appSetId: String? = null
        private set

    var advertisingId: String? = null
        private set

    var limitAdTracking = 0
        private set

    var operatorName: String? = null
        private set

    var cleartextPolicy = 0
        private set

    private var deviceType = 1

    fun getDeviceType(): Int = deviceType

    /**
     * Builds the hint from androidId as currently cached, so it only holds the hashed ID after
     * loadAndroidId has run.
     */
    fun getTestDeviceHint(): String {
        return MediationLogBuilder.begin(
            "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\""
        )
            .append(androidId)
            .append("\")").toString()
    }

    /**
     * True only for an extra-large screen layout whose density is one of the four listed dpi
     * values. A large screen at any other density, or any error while reading resources, gives
     * false.
     */
    private fun isTablet(context: Context): Boolean {
        return try {
            val dm = context.resources.displayMetrics
            var screenLayout = context.resources.configuration.screenLayout
            screenLayout = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE &&
                    (dm.densityDpi == 160 || dm.densityDpi == 240 ||
                            dm.densityDpi == 213 || dm.densityDpi == 320)
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Get Display metrics", ": "), "CAS", t)
            false
        }
    }

    /**
     * A non-null appVersion stops later calls, so a successful read happens once. On API 28 and up
     * longVersionCode also carries the high 32 bits, which checkPrefsVersion folds into its stored
     * version.
     */
    fun loadAppVersion(context: Context) {
        if (appVersion != null) return
        try {
            val info = DeviceUtils.getPackageInfo(context)
            appVersion = info.versionName
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Get App version", ": "), "CAS", t)
        }
    }

    fun loadAndroidId(context: Context): String? {
        if (androidId == null) {
            try {
                // The raw ID is hashed before caching. Uppercasing with the English locale keeps
                // the result independent of the device language. On failure the field stays null
                // and the next call tries again.
                androidId = DeviceUtils.hash(
                    Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                ).uppercase(Locale.ENGLISH)
            } catch (t: Throwable) {
                ErrorLogger.log(t, BiddingLogBuilder.build("Get Android Id", ": "), "CAS", t)
            }
        }
        return androidId
    }

    /**
     * Tries the WebView default agent first, then the JVM http.agent property, then builds a
     * Chrome-style string from the build fields. The first non-null value is cached for later
     * calls.
     */
    fun loadUserAgent(context: Context): String? {
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context)
            } catch (t: Throwable) {
                ErrorLogger.log(t, BiddingLogBuilder.build("Get user agent", ": "), "CAS", t)
            }
            if (userAgent == null) {
                userAgent = System.getProperty("http.agent")
            }
            if (userAgent == null) {
                // Generate User Agent
                userAgent = MediationLogBuilder.begin("Mozilla/5.0 (Linux; Android ")
                    .append(Build.VERSION.RELEASE)
                    .append("; ").append(Build.MODEL)
                    .append(" Build/").append(Build.ID)
                    .append(") AppleWebKit/537.36 (KHTML, like Gecko) ")
                    .append("Chrome/110.0.5481.153 Mobile Safari/537.36")
                    .toString()
            }
        }
        return userAgent
    }

    fun applyRemoteData(context: Context, remoteData: RemoteData, managerId: String) {
        val ip = remoteData.ip
        if (ip != null) {
            // An address containing a colon is taken as IPv6 and anything else as IPv4. Setting
            // either one here keeps fetchGlobalIp from running at the end of this method.
            if (ip.contains(':')) globalIpv6 = ip else globalIpv4 = ip
        }
        when {
            remoteData.countryIso3 != null -> countryIso3 = remoteData.countryIso3
            // Used only when the server sent no 3-letter code. For example "US" converts to "USA",
            // while a code with no 3-letter form throws and sets countryIso3 to null.
            !remoteData.countryIso2.isNullOrEmpty() -> {
                countryIso3 = try {
                    Locale("en", remoteData.countryIso2).isO3Country
                } catch (t: Throwable) {
                    ErrorLogger.log(t, BiddingLogBuilder.build("Convert Country ISO code 2 to 3", ": "), "CAS", t)
                    null
                }
            }
        }
        // Setting appName before loadAppName makes the server name win, because loadAppName
        // returns early once a name exists.
        if (remoteData.appName != null) {
            appName = remoteData.appName
        }
        loadAppVersion(context)
        loadAppName(context, null)
        // This call is not guarded by a cached value, so each applyRemoteData starts a new App Set
        // ID request.
        requestAppSetId(context)
        loadUserAgent(context)
        loadAndroidId(context)
        if (operatorName == null) {
            // Only GSM phones report a name, URL-encoded as UTF-8, so "My Net" becomes "My+Net".
            // Other phone types and errors leave null, which lets the next call try again.
            operatorName = try {
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).run {
                    if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        URLEncoder.encode(networkOperatorName, "UTF-8")
                    } else {
                        null
                    }
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, BiddingLogBuilder.build("Get operator name", ": "), "CAS", t)
                null
            }
        }
        // Gives 0 below API 23 or when cleartext traffic is not permitted, and 1 when it is
        // permitted or when the policy lookup throws.
        cleartextPolicy = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            ) 0
            else 1
        } catch (t: Throwable) {
            1
        }
        // Recomputed on every call, replacing the initial value of deviceType.
        deviceType = if (isTablet(context)) 5 else 4
        // Request Advertising ID
        if (advertisingId == null) run {
            // Amazon devices skip the Google client and go straight to the secure settings lookup
            // below.
            val isTVDevice =
                "amazon".equals(Build.MANUFACTURER, true) ||
                        context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            if (!isTVDevice) {
                // Request Advertising ID by GoogleAdIdClient
                if (Session.settings.adIdMode == 1) {
                    advertisingId = null
                    limitAdTracking = 1
                    return@run
                }
                try {
                    // Throws when the Google identifier library is not on the classpath, which
                    // sends control to the settings fallback. getAdvertisingIdInfo blocks while it
                    // queries the service.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    limitAdTracking = if (adInfo.isLimitAdTrackingEnabled) 1 else 0
                    advertisingId = adInfo.id
                    return@run
                } catch (t: Throwable) {
                    // Ignore and use provider API below
                }
            }
            try {
                // Fallback to AOSP API
                val cResolver = context.contentResolver
                // advertisingId is stored before the limit flag is read. If limit_ad_tracking is
                // missing, getInt throws after the ID is already kept, and limitAdTracking keeps
                // its previous value.
                advertisingId = Settings.Secure.getString(
                    cResolver,
                    "advertising_id"
                )
                limitAdTracking = Settings.Secure.getInt(cResolver, "limit_ad_tracking")
            } catch (t: Throwable) {
                Log.w("CAS", "Advertising ID is not available for this device")
            }
        }
        // Runs only when neither server data nor an earlier lookup supplied an address.
        if (globalIpv4 == null && globalIpv6 == null) {
            fetchGlobalIp()
        }
    }

    fun loadAppName(context: Context, applicationInfo: ApplicationInfo?) {
        if (appName != null) return
        // An app without a label resource uses its plain label. Otherwise the string is read
        // through a context set to English, so the cached name does not follow the device
        // language.
        appName = try {
            val info = applicationInfo ?: context.applicationInfo
            val labelRes = info.labelRes
            if (labelRes == 0) {
                info.nonLocalizedLabel?.toString()
            } else {
                // Force request English Locale Title
                val configuration = Configuration(context.resources.configuration)
                configuration.setLocale(Locale.ENGLISH)
                context.createConfigurationContext(configuration).getString(labelRes)
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Get app name", ": "), "CAS", t)
            null
        }
    }

    private fun requestAppSetId(context: Context) {
        try {
            val client: AppSetIdClient = AppSet.getClient(context)
            // The result arrives asynchronously. Until the success listener runs, appSetId keeps
            // its previous value, and a failed task never changes it.
            client.appSetIdInfo.addOnSuccessListener { onAppSetIdLoaded(it) }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Get AppSetID failed", ": "), "CAS", t)
        }
    }

    private fun onAppSetIdLoaded(info: AppSetIdInfo?) {
        appSetId = info?.id
        if (Session.isDebug()) {
            Log.d("CAS", MediationLogBuilder.begin("Apply App Set ID: ").append(appSetId).toString())
        }
    }

    private fun fetchGlobalIp() {
        try {
            // Moves the network call off the calling thread; globalIpv4 or globalIpv6 is filled in
            // later from the IO thread.
            CASHandler.postIO { requestGlobalIp() }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Call public API to find global IP", ": "), "CAS", t)
        }
    }

    private fun requestGlobalIp() {
        try {
            val ip: String = URL("https://icanhazip.com/").readText().trim()
            when {
                ip.contains(':') -> globalIpv6 = ip
                PATTERN_IPV4.matches(ip) -> globalIpv4 = ip
                else -> Log.w("CAS", "Invalid ip: '$ip'")
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, BiddingLogBuilder.build("Call public API to find global IP", ": "), "CAS", t)
        }
    }

    private companion object {
        /**
         * Checks only the shape: four dot-separated groups of digits.
         */
        private val PATTERN_IPV4 = "^([0-9]+?\\.){3}([0-9]+)$".toRegex()
    }
}
