/*
 * Implements a mediation manager that owns one interstitial and one rewarded MediationRequest plus
 * one BannerMediation per AdSize, and routes public calls to them. Most public calls wrap an
 * action code and arguments in a ManagerTask and hand it to CASHandler, and ManagerTask.run
 * switches on that code and calls back into the manager. The constructor queues INIT, which
 * configures Session, picks remote, cached or test settings, and ends in onSettingsLoaded and
 * onInitComplete. onInitComplete gives every mediation the final settings and floors, sets
 * initialized, and dispatches the registered initialization listeners once.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationLogBuilder
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.RemoteData
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.content.BannerAdContent
import com.cleversolutions.internal.content.InterstitialAdContent
import com.cleversolutions.internal.mediation.BannerMediation
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.ManagerOwner
import com.cleversolutions.internal.services.PrefsHelper
import com.cleversolutions.internal.services.Session
import com.google.gson.Gson
import java.util.concurrent.Callable

internal class ManagerImpl(
    builder: ManagerBuilderImpl
) : MediationManager, MediationInternalEvents {

    /**
     * Listeners for the end of initialization. ManagerTask walks this list to notify them, and
     * clears it after the success dispatch.
     */
    val initListeners = CASEvent<InitializationListener>()
    private val adLoadEvent = CASEvent<AdLoadCallback>()
    private val statusEvent = CASEvent<AdStatusListener>()
    /**
     * One BannerMediation per AdSize, created lazily by loadBanner. It is a var because
     * onInitComplete replaces the whole map with reloaded mediations.
     */
    private var bannerMediations = HashMap<AdSize, BannerMediation>()
    /**
     * Starts with empty floors in init; onInitComplete replaces it with the result of refresh()
     * using the final settings.
     */
    private var interstitialMediation: MediationRequest
    private var rewardedMediation: MediationRequest
    private var initialized = false
    /**
     * Bit set of enabled formats built from AdType.toFlag(). It is read by isEnabled and changed
     * only through applyEnabled.
     */
    private var enabledFlags = builder.enabledFlags
    private val adUnitID: String = builder.managerID

    private var lastPageContent: LastPageAdContent? = null

    /**
     * Replaced by initialize and onSettingsLoaded. Mediations built earlier get the current object
     * again through refresh and reload in onInitComplete.
     */
    var settings: RemoteData
        private set

    /**
     * INIT is posted only after every field is assigned, because initialize reads settings,
     * enabledFlags and lastPageContent.
     */
    init {
        builder.initListener?.let {
            initListeners.add(it)
        }
        settings = RemoteData()
        val emptyFloors = FloatArray(0)
        interstitialMediation = MediationRequest(AdType.Interstitial, settings, emptyFloors, null)
        rewardedMediation = MediationRequest(AdType.Rewarded, settings, emptyFloors, null)
        interstitialMediation.setManager(this)
        rewardedMediation.setManager(this)

        // Paired with Session.detach in onSettingsLoaded, which runs on every path of initialize
        // except the SettingsLoader one.
        Session.attach(this)

        CASHandler.post(ManagerTask(INIT, builder))
    }

    override fun getManagerID(): String = adUnitID

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> {
        return adLoadEvent
    }

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> {
        return statusEvent
    }

    override fun isDemoAdMode(): Boolean {
        // Comparing with true turns a null demo mode into false.
        return Session.getDemoAdMode() == true
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // The format is enabled only if all its bits are set. For example, flags 0b101 with flag 2
        // gives 0, which is not 2, so the result is false.
        return enabledFlags and flag == flag
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return lastPageContent
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Content with an empty destinationURL is rejected and also clears any earlier content.
        // Passing null clears it as well.
        lastPageContent = if (content != null && content.destinationURL.isEmpty()) {
            Log.e("CAS", "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
            null
        } else content
    }

    override fun isFullscreenAdVisible(): Boolean {
        return InterstitialAdContent.isPresenting()
    }

    override fun isInterstitialReady(): Boolean {
        // The true/false argument matches the one the show task passes for the same format.
        return interstitialMediation.canShow(true)
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedMediation.canShow(false)
    }

    override fun loadInterstitial() {
        // Runs as a queued task, which resets the request state before calling load.
        CASHandler.selft(ManagerTask(INTERSTITIAL_LOAD))
    }

    override fun loadRewardedAd() {
        CASHandler.selft(ManagerTask(REWARDED_LOAD))
    }

    override fun setEnabled(type: AdType, enable: Boolean) {
        if (Session.isLogEnabled()) {
            Log.v("CAS", "Set enabled processing by user of type $type to $enable")
        }
        CASHandler.selft(ManagerTask(SET_ENABLE, type, enable))
    }

    /**
     * Does nothing when getMediation finds no request, such as a banner size that was never
     * loaded.
     */
    override fun setHandler(handler: MediationInternalEvents.Handler?, type: AdType, size: AdSize?) {
        getMediation(type, size)?.setEventsHandler(handler)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(INTERSTITIAL_SHOW, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(REWARDED_SHOW, activity, callback))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(ManagerTask(OPEN_RETURN, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(ManagerTask(CLOSE_RETURN))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(ManagerTask(SKIP_NEXT_RETURN))
    }

    override fun getData(
        type: AdType,
        bidding: Boolean,
        size: AdSize?
    ): List<MediationUnit>? {
        // toList copies the units, so the caller gets a snapshot instead of the manager's live
        // collection.
        return getMediation(type, size)?.let {
            if (bidding) it.biddingManager.getUnits().toList()
            else it.waterfallManager.getUnits().toList()
        }
    }

    @Deprecated("Will be removed in the future")
    override fun getInternalRef(type: AdType, bidding: Boolean, size: AdSize?): Any? {
        // Pairs the list of networkInfo values with the units they came from. Returns null when
        // getMediation finds no request.
        return getData(type, bidding, size)?.run {
            Pair(this.map {
                it.networkInfo
            }, this)
        }
    }

    /**
     * Reached only from the SET_ENABLE task. Enabling sets the bit, saves the flags and forces a
     * load; disabling only clears the bit.
     */
    private fun applyEnabled(type: AdType, enable: Boolean) {
        val flag = type.toFlag()
        if (enable) {
            enabledFlags = enabledFlags or flag
            // Flags are saved only when a context is available. Disabling never saves, so the
            // stored value keeps the last enabled set.
            Session.contextHolder.getContextOrNull()?.let {
                PrefsHelper.saveUsedFormats(PrefsHelper.getPrefs(it), it, enabledFlags)
            }
            // 1 - banner, 2 - interstitial, 4 - rewarded
            when (flag) {
                1 -> {
                    // Every banner size already created is forced to load, not just one of them.
                    bannerMediations.forEach { (_, mediation) ->
                        mediation.forceLoad()
                    }
                }
                2 -> {
                    interstitialMediation.forceLoad()
                }
                4 -> {
                    rewardedMediation.forceLoad()
                }
            }
        } else enabledFlags = enabledFlags and flag.inv()
    }

    /**
     * Banners need a size, so a null size or an unknown one returns null. Any type other than the
     * three handled also returns null.
     */
    fun getMediation(type: AdType, size: AdSize?): MediationRequest? {
        return if (type == AdType.Interstitial) {
            interstitialMediation
        } else if (type == AdType.Rewarded) {
            rewardedMediation
        } else if (type == AdType.Banner) {
            size?.let {
                bannerMediations[it]
            }
        } else null
    }

    val isInitialized: Boolean
        get() = initialized

    internal fun initialize(builder: ManagerBuilderImpl) {
        // Configure global session state
        Session.configure(builder)

        // The application context is used, not the caller's context, for loading and for
        // SettingsLoader.
        val context = Session.contextHolder.getContext().applicationContext
        // Loaded even in test mode, so its fromCache flag can be copied onto the test settings and
        // the cache branch below still applies.
        val loaded = RemoteData.load(context, this)
        // In test mode, settings become an empty RemoteData. A non-empty testMediationData string
        // can supply its networks and its banner and interstitial rules.
        if (Session.checkTestMode(context, builder.appId)) {
            if (Session.isLogEnabled()) Log.d("CAS", "Apply DEMO ad data for test")
            val hardcoded = RemoteData()
            Session.getString("testMediationData")?.takeIf {
                it.isNotEmpty()
            }?.let {
                val src = Gson().fromJson(it, RemoteData::class.java)
                hardcoded.networks = src.networks
                hardcoded.bannerRules = src.bannerRules
                hardcoded.interstitialRules = src.interstitialRules
            }
            // Floors fall with position. With 3 networks, indices 0, 1 and 2 give 0.003, 0.002 and
            // 0.001.
            val floors = hardcoded.networks.mapIndexed { index, _ ->
                (hardcoded.networks.size - index) / 1000f
            }.toFloatArray()
            hardcoded.bannerFloors = floors
            hardcoded.interstitialFloors = floors
            hardcoded.rewardedFloors = floors
            settings = hardcoded
            hardcoded.fromCache = loaded.fromCache

            // Set Custom test content first
            if (lastPageContent == null) {
                // Demo last-page content is applied only when none was set before, so content the
                // app supplied wins.
                setLastPageAdContent(
                    LastPageAdContent(
                        "Demo Publisher",
                        "Nice job! You're displaying test ad from CAS.",
                        "https://publisher.example",
                        "https://cdn.example/cas_bg.jpg",
                        "https://cdn.example/round-logo.png"
                    )
                )
            }

            // Without a dot in the manager ID, finish with the test settings only
            if (!adUnitID.contains('.')) {
                // Passing null keeps the test settings as they are, while onSettingsLoaded still
                // detaches the manager and completes initialization.
                onSettingsLoaded(null)
                return
            }
        } else settings = loaded

        // Cached data goes straight to onSettingsLoaded. In demo mode only its scalar fields
        // replace the test settings.
        if (loaded.fromCache) {
            if (Session.isLogEnabled()) Log.d("CAS", "Remote Settings loaded from cache")
            onSettingsLoaded(loaded)
            return
        }

        if (Session.isLogEnabled()) Log.d("CAS", "Require update Remote Settings")
        // Receives this manager and the enabled flags. Completion is not reached inside this
        // method on this path.
        SettingsLoader(
            context,
            this,
            enabledFlags,
            builder.countryCode,
            builder.platform
        ).run()
    }

    /**
     * Reuses the mediation for this size if one exists. Otherwise it creates one with real floors
     * only after initialization, since onInitComplete reloads earlier ones with the final floors.
     */
    internal fun loadBanner(banner: CASBannerInternal, oldAd: BannerAdContent?) {
        bannerMediations[banner.size]?.run {
            load(banner, oldAd)
            return
        }
        val newMediation = BannerMediation(
            AdType.Banner,
            settings,
            if (isInitialized) settings.bannerFloors else FloatArray(0),
            banner.size
        )
        newMediation.setManager(this)
        // The size is saved in preferences only when a new size is first seen.
        PrefsHelper.saveBannerSize(PrefsHelper.getPrefs(banner.context), banner.context, banner.size)
        bannerMediations[banner.size] = newMediation
        newMediation.load(banner, oldAd)
    }

    /**
     * A null argument keeps the current settings. Either way the manager is detached from Session
     * and initialization completes.
     */
    fun onSettingsLoaded(loaded: RemoteData?) {
        loaded?.let {
            if (Session.isLogEnabled()) Log.d("CAS", "Update Remote settings success")
            // Only scalar options are copied, so the test networks, rules and floors built in
            // initialize stay in place.
            if (isDemoAdMode()) {
                // Prevent overwrite hardcoded settings from testing
                settings.adSettings = it.adSettings
                settings.adRequestLimit = it.adRequestLimit
                settings.adRefreshDelay = it.adRefreshDelay
                settings.analyticsEnabled = it.analyticsEnabled
                settings.cacheExpiry = it.cacheExpiry
                settings.bannerRefresh = it.bannerRefresh
                settings.debugMode = it.debugMode
                settings.testMode = it.testMode
                settings.bidTimeout = it.bidTimeout
            } else {
                settings = it
            }
        }

        // Balances Session.attach from the constructor.
        Session.detach(this)
        onInitComplete()
    }

    /**
     * Can run directly or again through the INIT_COMPLETE task when Session.deferTask accepts it.
     */
    fun onInitComplete() {
        // When deferTask returns true, nothing else here runs now; the queued INIT_COMPLETE task
        // calls this method again.
        if (Session.deferTask(ManagerTask(INIT_COMPLETE))) return
        if (isDemoAdMode()) {
            Log.e(
                "CAS", MediationLogBuilder.create("Initialization complete in TEST AD MODE by CAS version: ")
                    .append(CAS.getSDKVersion())
                    .append(" for enabled placements: ")
                    .append(enabledFlags.toString(2))
                    .append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                    .toString()
            )
        } else {
            Log.d(
                "CAS", MediationLogBuilder.create("Initialization complete with id: ")
                    .append(adUnitID)
                    .append(" by CAS version: ")
                    .append(CAS.getSDKVersion())
                    .append(" for enabled placements: ")
                    .append(enabledFlags.toString(2))
                    .append(" in ")
                    .append(settings.cacheExpiry)
                    .toString()
            )
        }

        // The local copy shadows the property, so registration, reload and refresh all use the
        // same settings object.
        val settings = settings

        AdapterRegistry.register(settings)

        // Set before the mediations are rebuilt, so any later loadBanner call uses
        // settings.bannerFloors instead of empty floors.
        initialized = true

        // Update banner mediation cache
        bannerMediations = bannerMediations.mapValues { mediation ->
            mediation.value.reload(settings, settings.bannerFloors)
        } as HashMap<AdSize, BannerMediation>

        // refresh returns the request to keep, which replaces the field.
        interstitialMediation = interstitialMediation.refresh(settings, settings.interstitialFloors)
        rewardedMediation = rewardedMediation.refresh(settings, settings.rewardedFloors)

        // The listener dispatch is scheduled only when at least one listener is registered.
        if (initListeners.root != null) {
            CASHandler.awaitMain(0, ManagerTask(INIT_EVENT))
        }
    }

    /**
     * Carries an action code with up to two untyped arguments. run handles every action except
     * INIT_EVENT, and call handles only INIT_EVENT, the action given to CASHandler.awaitMain.
     */
    private inner class ManagerTask(
        private val action: Int,
        private val arg: Any? = null,
        private val extra: Any? = null
    ) : Runnable, Callable<Unit> {
        override fun run() {
            when (action) {
                // The casts with "as" throw if the argument has the wrong type, while the "as?"
                // casts pass null instead.
                INIT -> initialize(arg as ManagerBuilderImpl)
                INTERSTITIAL_LOAD -> {
                    interstitialMediation.resetState()
                    interstitialMediation.load()
                }
                REWARDED_LOAD -> {
                    rewardedMediation.resetState()
                    rewardedMediation.load()
                }
                INTERSTITIAL_SHOW -> interstitialMediation.show(
                    arg as? Activity,
                    extra as? AdCallback,
                    true
                )
                REWARDED_SHOW -> rewardedMediation.show(
                    arg as? Activity,
                    extra as? AdCallback,
                    false
                )
                SET_ENABLE -> applyEnabled(arg as AdType, extra as Boolean)
                // Does nothing when no mediation exists for the old size in arg.
                UPDATE_BANNER_SIZE -> bannerMediations[arg as AdSize]?.updateSize(extra as AdSize)
                LOAD_BANNER -> loadBanner(
                    arg as CASBannerInternal,
                    extra as? BannerAdContent
                )
                // Replaces any current owner, even one held by another manager.
                OPEN_RETURN -> Session.setManagerOwner(
                    ManagerOwner(
                        this@ManagerImpl,
                        arg as AdCallback
                    )
                )
                CLOSE_RETURN -> {
                    // Clears the owner only when it belongs to this manager. A missing owner falls
                    // back to this manager, so setting null is then harmless.
                    if ((Session.getManagerOwner()?.manager
                            ?: this@ManagerImpl) == this@ManagerImpl
                    ) {
                        Session.setManagerOwner(null)
                    }
                }
                // Does nothing when no owner is set.
                SKIP_NEXT_RETURN -> Session.getManagerOwner()?.skipNext()
                INIT_COMPLETE -> onInitComplete()
                // Notifies the listeners with an error message but does not clear them, unlike the
                // success dispatch in call.
                INIT_FAILED_EVENT -> {
                    val event = InitialConfiguration("No connection", this@ManagerImpl)
                    var entry = initListeners.root
                    // next is read before the callback, and each exception is logged, so one
                    // listener failing does not stop the rest.
                    while (entry != null) {
                        val next = entry.next
                        try {
                            entry.value.onCASInitialized(event)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        entry = next
                    }
                }
            }
        }

        /**
         * Ignores every action other than INIT_EVENT.
         */
        override fun call() {
            if (action == INIT_EVENT) {
                // A null error marks successful initialization.
                val event = InitialConfiguration(null, this@ManagerImpl)
                var entry = initListeners.root
                while (entry != null) {
                    val next = entry.next
                    try {
                        entry.value.onCASInitialized(event)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    entry = next
                }
                // Cleared after dispatch so each listener hears about success only once.
                initListeners.clear()
            }
        }
    }

    /**
     * The action codes are only compared for equality in run and call, so each needs only a
     * distinct value.
     */
    companion object {
        private const val INIT = 1
        private const val INIT_COMPLETE = 19
        private const val INIT_EVENT = 15
        private const val INIT_FAILED_EVENT = 20
        private const val LOAD_BANNER = 11
        private const val INTERSTITIAL_LOAD = 2
        private const val REWARDED_LOAD = 3
        private const val INTERSTITIAL_SHOW = 4
        private const val REWARDED_SHOW = 5
        private const val SET_ENABLE = 7
        private const val UPDATE_BANNER_SIZE = 8
        private const val OPEN_RETURN = 16
        private const val CLOSE_RETURN = 17
        private const val SKIP_NEXT_RETURN = 18
    }
}
