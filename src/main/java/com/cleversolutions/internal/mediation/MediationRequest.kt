/*
 * Runs the ad auction for one ad type. Construction pairs remote network configs with per-network
 * floors, keeps the enabled ones sorted by floor from high to low, lets adapters offer bidding
 * units, and puts the other networks into a waterfall. load() starts both managers. selectWinner()
 * does nothing until both report ready; it then gives the win to bidding, records a waterfall win,
 * or reports failure and schedules a retry whose delay grows each time. loadState remembers the
 * last outcome so listeners hear each outcome once. show() and pollAgent() hand out the ready
 * agent with the higher cpm. Most paths return quietly while no manager has been set.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationLogBuilder
import com.cleversolutions.ads.mediation.MediationLogger
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.ObservableDelegate
import com.cleversolutions.internal.RemoteData
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.bidding.NetworkBiddingUnit
import com.cleversolutions.internal.content.InterstitialAdContent
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.lastpagead.LastPageAdWrapper
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.Session
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Represents the mediation pipeline for a specific [AdType] and optional [size] (banner).
 * Contains the Bidding and Waterfall managers and orchestrates the auction.
 */
internal open class MediationRequest(
    private val adType: AdType,
    remoteData: RemoteData,
    floors: FloatArray,
    size: AdSize?
) {

    /**
     * Backing delegate for weakContext. show() writes any Activity it is given here and, when
     * called without one, tries to use this stored context as the Activity.
     */
    private val contextRef = ObservableDelegate<Context?>(null)
    private var weakContext: Context? by contextRef

    /**
     * Backing delegate for eventsHandler; onEvent passes every unit event to this handler before
     * it tells the status listeners.
     */
    private val handlerRef = ObservableDelegate<MediationInternalEvents.Handler?>(null)
    private var eventsHandler: MediationInternalEvents.Handler? by handlerRef

    private val biddingManager: BiddingManager
    private val waterfallManager: WaterfallManager

    /**
     * Stays null until setManager is called. Until then load, failWithNoFill and onLoadFailed
     * return early, and canShow returns false.
     */
    private var manager: ManagerImpl? = null
    /**
     * load and selectWinner set this back to 0.0, and applyFloor only ever raises it;
     * getInitialFloor exposes it.
     */
    private var floor: Double = 0.0
    private var retryJob: CASJob? = null
    /**
     * Goes up by one for each failure handled in onLoadFailed, and only reset() sets it back to 0.
     * So the retry delays keep growing while failures follow one another.
     */
    private var retryCount = 0
    /**
     * notifyLoaded does nothing in states 1 and 3, onLoadFailed only notifies from state 0, and
     * resetState leaves state 4 alone so that refresh still loads a request that was waiting for
     * init.
     */
    private var loadState = 0 // 0 - default, 1 - loaded, 2 - failed, 3 - no fill, 4 - without init

    init {
        // Banner requests add the size's text to the type name, so requests of different sizes can
        // be told apart in the logs.
        val logTag = if (size == null) adType.name else "${adType.name}$size"

        val biddingCrossFilter = ArrayList<BiddingUnit>()
        var initSWAF = false
        var maxLvl = 0

        val filteredNetworks = ArrayList<Pair<NetworkConfig, Float>>()

        if (remoteData.hasNetworks) {
            val networks = remoteData.networks

            // floors[i] is paired with networks[i] by position, and the loop stops when either
            // array runs out. A floor of -0.1 or lower drops the network. For example, floors
            // [1.5, -1.0, 0.4] keep the first and third networks. A floor of 0 is kept.
            var i = 0
            for (loadFloor in floors) {
                if (i >= networks.size) break
                if (loadFloor > -0.1f) {
                    val netConfig = networks[i]
                    filteredNetworks.add(Pair(netConfig, loadFloor))
                }
                i++
            }
        }

        // Sort by floor descending
        if (filteredNetworks.size > 1) {
            // compareByFloor puts higher floors first. sortWith is stable, so networks with equal
            // floors keep their config order.
            filteredNetworks.sortWith(Comparator { pair1, pair2 ->
                compareByFloor(pair1, pair2)
            })
        }

        // First pass: every adapter that is registered and not in state 5 may offer a bidding
        // unit. If initBidding throws, the error is only logged. That network then has no bidding
        // unit, so it is still considered for the waterfall below.
        for ((netConfig, _) in filteredNetworks) {
            val adapter = AdapterRegistry.getAdapter(netConfig.net)
            if (adapter == null || adapter.state == 5) continue

            try {
                val bidUnit = adapter.initBidding(adType.toFlag(), netConfig, size)
                if (bidUnit != null) {
                    biddingCrossFilter.add(bidUnit)
                }
            } catch (e: Throwable) {
                Log.e("CAS", "$logTag [${netConfig.net}] $e")
            }
        }

        val waterfallUnits = ArrayList<MediationUnit>()
        // Second pass, in the same floor-descending order, so the waterfall units come out ordered
        // by floor from high to low.
        for ((netConfig, loadFloor) in filteredNetworks) {
            val adapter = AdapterRegistry.getAdapter(netConfig.net)
            if (adapter == null || adapter.state == 5) continue
            // Networks already served by a bidding unit are left out of the waterfall
            if (containsNetwork(biddingCrossFilter, netConfig.net)) {
                continue
            }
            // validateBeforeInit is called only for adapters whose state is exactly 1.
            if (adapter.state == 1) {
                adapter.validateBeforeInit()
            }

            // maxLvl ends up as the highest lvl among the networks that reach the waterfall.
            if (netConfig.lvl > maxLvl) {
                maxLvl = netConfig.lvl
            }
            // The endless unit is appended only when a PSVTarget network is itself in the
            // waterfall.
            if (!initSWAF && netConfig.net == "PSVTarget") {
                initSWAF = true
            }
            waterfallUnits.add(WaterfallUnit(netConfig, loadFloor.toDouble()))
        }

        // Append the endless PSVTarget unit to the waterfall
        if (initSWAF && remoteData.endlessMode != 0) {
            // The endless unit goes last, with a floor of 0.0 and lvl 12.
            waterfallUnits.add(
                WaterfallUnit(
                    NetworkConfig(
                        "PSVTarget",
                        "Endless",
                        12
                    ), 0.0
                )
            )
        }

        // No level limit for rewarded ads or short waterfalls
        if (adType == AdType.Rewarded || waterfallUnits.size < 6) {
            // A value of 0 passed to WaterfallManager here means no level limit, as the comment
            // above says.
            maxLvl = 0
        }

        biddingManager = if (size != null && size.height < 50) {
            // Skip Bidding on sizes lower than 50
            BiddingManager(adType, arrayOf(), this)
        } else {
            // The removeAll predicate removes every NetworkBiddingUnit from the bidders and keeps
            // the other unit types. Those removed units stay in biddingCrossFilter, so their
            // networks were already left out of the waterfall.
            val bidderArray = biddingCrossFilter.toMutableList()
            bidderArray.removeAll(CrossMediationFilter(biddingCrossFilter, logTag))
            BiddingManager(adType, bidderArray.toTypedArray(), this)
        }

        waterfallManager =
            WaterfallManager(
                adType,
                waterfallUnits.toTypedArray(),
                maxLvl,
                this
            )

        // Each unit is linked to its manager only after both managers exist. The managers received
        // this request while it was still being built, hence the LeakingThis suppression.
        biddingManager.getUnits().forEach {
            @Suppress("LeakingThis") it.setManager(biddingManager)
        }
        waterfallManager.getUnits().forEach {
            @Suppress("LeakingThis") it.setManager(waterfallManager)
        }

        if (Session.isLogging()) {
            // "Prepare plug" is logged when no network produced either a bidding or a waterfall
            // unit. The bidding count shown is the one left after cross-mediation filtering.
            val details = if (biddingCrossFilter.size == 0 && waterfallUnits.size == 0) {
                " Prepare plug"
            } else {
                MediationLogBuilder.create(" Init Bidding[")
                    .append(biddingManager.getUnits().size)
                    .append("] and Waterfall[")
                    .append(waterfallUnits.size)
                    .append("] networks")
                    .toString()
            }
            Log.d("CAS", MediationLogBuilder.create(logTag).append(details).toString())
        }
    }

    /**
     * Predicate used with removeAll. Non-network units return false and are kept. Each
     * NetworkBiddingUnit offers its lowercased name to every unit in the list, which includes
     * itself, until one accepts via tryConnectingMediation. It logs a warning if none accepts, and
     * it returns true either way, so the unit is always removed.
     */
    private class CrossMediationFilter(
        private val bidding: ArrayList<BiddingUnit>,
        private val logTag: String
    ) : (BiddingUnit) -> Boolean {
        override fun invoke(unit: BiddingUnit): Boolean {
            if (unit !is NetworkBiddingUnit) return false

            var found = false
            for (bidder in bidding) {
                // Locale.ROOT keeps the lowercasing the same on every device locale.
                val networkName = unit.networkName.lowercase(Locale.ROOT)
                if (bidder.tryConnectingMediation(networkName, unit.networkInfo)) {
                    found = true
                    break
                }
            }
            if (!found) {
                Log.w(
                    "CAS",
                    logTag + " [" + unit.network +
                            "] " + MediationLogBuilder.create("Cross mediation enable failed: ")
                        .append(unit.networkName).toString()
                )
            }
            return true
        }
    }

    /**
     * The arguments are compared in reverse to sort from high to low. For pair1 = 1.5 and pair2 =
     * 0.4, 0.4.compareTo(1.5) is negative, so pair1 sorts first.
     */
    private fun compareByFloor(pair1: Pair<NetworkConfig, Float>, pair2: Pair<NetworkConfig, Float>): Int {
        return pair2.second.compareTo(pair1.second)
    }

    fun getAdType() = adType
    open fun getTypeName(): String = adType.name
    /**
     * refresh passes this value to the new request. The base class returns null, so a subclass
     * that overrides it keeps its size across refreshes.
     */
    open fun getSize(): AdSize? = null

    fun getBiddingManager() = biddingManager
    fun getWaterfallManager() = waterfallManager

    /**
     * Raises the request floor when the given value is higher.
     */
    fun applyFloor(applyValue: Double) {
        // For example, applying 0.5 and then 0.3 leaves the floor at 0.5 until load or
        // selectWinner sets it back to 0.0.
        if (floor < applyValue) {
            floor = applyValue
            if (Session.isLogging()) {
                MediationLogger.log(
                    getTypeName(),
                    ' ',
                    "Apply request floor " + Session.formatForPrice.format(applyValue),
                    Log.DEBUG,
                    "CAS"
                )
            }
        }
    }

    fun getManager() = manager
    fun setManager(manager: ManagerImpl?) {
        this.manager = manager
    }

    fun getContext() = weakContext
    fun setContext(value: Context?) {
        weakContext = value
    }

    /**
     * The retry is cancelled first so a pending retryLoad cannot start a load on this request.
     * Clearing the manager makes later load and onLoadFailed calls return early.
     */
    protected fun dispose() {
        retryJob?.cancel()
        retryJob = null
        manager = null
        biddingManager.dispose()
        waterfallManager.dispose()
    }

    /**
     * Cancels the pending retry, resets the retry counter and notifies about the loaded ad.
     */
    open fun reset() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        // Fires onAdLoaded only if the state is not already loaded (1) or no fill (3).
        notifyLoaded()
    }

    /**
     * Builds a new request with the same type, size and manager. It loads at once if this one was
     * waiting for SDK init (state 4) or the loading mode is not 5, and then this request is
     * disposed. The caller must use the returned request from then on.
     */
    open fun refresh(remoteData: RemoteData, floors: FloatArray): MediationRequest {
        // Recreate for new floors and networks
        val mediation =
            MediationRequest(adType, remoteData, floors, getSize()).apply { setManager(this@MediationRequest.manager) }
        if (loadState == 4 || CAS.settings.getLoadingMode() != 5) {
            mediation.load()
        }
        dispose()
        return mediation
    }

    /**
     * Loads unless the loading mode is 5.
     */
    open fun autoLoad() {
        if (CAS.settings.getLoadingMode() != 5) {
            load()
        }
    }

    /**
     * Marks the request as no fill and notifies the load listeners.
     */
    fun failWithNoFill() {
        // The state is set before the manager check, so even without a manager it becomes 3. That
        // blocks a later notifyLoaded and, in loading mode 5, makes canShow false.
        loadState = 3
        val errorMessage: String = DeviceUtils.errorMessage(1001)
        val manager = this.manager ?: return

        val event = manager.getOnAdLoadEvent() ?: return
        // Each listener's next link is read before its callback runs, and each exception is logged
        // on its own, so one listener that misbehaves does not stop the others from being called.
        var item = event.root
        while (item != null) {
            val nextItem = item.next
            try {
                item.value.onAdFailedToLoad(adType, errorMessage)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            item = nextItem
        }
    }

    fun load() {
        // Cancelling the pending retry keeps an automatic retry from running after this explicit
        // load.
        retryJob?.cancel()
        retryJob = null
        val manager = this.manager ?: return

        if (!manager.isInitialized()) {
            // State 4 tells refresh to load the new request even in loading mode 5.
            loadState = 4
            return // Wait of sdk init
        }
        if (!manager.isEnabled(adType)) {
            MediationLogger.log(
                getTypeName(),
                ' ',
                "Request was rejected due to a disabled manager.",
                Log.WARN,
                "CAS"
            )
            // The state 2 guard makes repeated rejected loads notify the listeners only once,
            // until resetState clears the state.
            if (loadState != 2) {
                loadState = 2
                val error: String =
                    DeviceUtils.errorMessage(1002)
                var item = manager.getOnAdLoadEvent().root
                while (item != null) {
                    val nextItem = item.next
                    try {
                        item.value.onAdFailedToLoad(adType, error)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    item = nextItem
                }
            }
            return
        }
        // The floor is cleared before bidding starts, and the waterfall load starts after the
        // bidding load.
        floor = 0.0
        biddingManager.load(this)
        waterfallManager.load(this)
    }

    fun resetState() {
        // Clears a loaded, failed or no-fill outcome so the next outcome notifies listeners again.
        // The waiting-for-init state 4 is kept.
        if (loadState != 4) {
            loadState = 0
        }
    }

    /**
     * Returns without effect until both managers are ready, so it has to be called again once the
     * other side finishes. A bid beats the waterfall only when its cpm is above 0 and above the
     * waterfall cpm. With no waterfall agent, any bid wins, even one at 0.
     */
    fun selectWinner() {
        if (!biddingManager.isReady()) {
            if (Session.isLogging()) {
                MediationLogger.log(getTypeName(), ' ', "Wait of Bidding request", Log.DEBUG, "CAS")
            }
            return
        }
        if (!waterfallManager.isReady()) {
            if (Session.isLogging()) {
                MediationLogger.log(getTypeName(), ' ', "Wait of Waterfall request", Log.DEBUG, "CAS")
            }
            return
        }
        // Compare the bidding winner with the waterfall agent
        floor = 0.0
        val bestBid = biddingManager.getWinner()
        val agent = waterfallManager.getAgent()
        if (bestBid != null) {
            val value = bestBid.cpm
            if (agent == null) {
                if (Session.isLogging()) {
                    MediationLogger.log(
                        getTypeName(),
                        ' ',
                        "Bidding wins with price ${Session.formatForPrice.format(value)}",
                        Log.DEBUG,
                        "CAS"
                    )
                }
                // With no waterfall competitor, the price reported for the bid comes from
                // waterfallManager.resolveBidPrice.
                biddingManager.onBidWin(bestBid, waterfallManager.resolveBidPrice(value))
                return
            }
            val swafPrice = agent.cpm
            if (value > 0.0 && swafPrice < value) {
                if (Session.isLogging()) {
                    MediationLogger.log(
                        getTypeName(),
                        ' ',
                        "Bidding wins with price ${Session.formatForPrice.format(value)}, Waterfall ${
                            Session.formatForPrice.format(
                                swafPrice
                            )
                        }",
                        Log.DEBUG,
                        "CAS"
                    )
                }
                // Bid price is raised by a tenth of the gap above the waterfall price
                biddingManager.onBidWin(bestBid, swafPrice + (value - swafPrice) * 0.1)
                return
            }
        }
        if (agent != null) {
            val value = agent.cpm
            if (Session.isLogging()) {
                MediationLogger.log(
                    getTypeName(),
                    ' ',
                    if (bestBid != null)
                        "Waterfall wins with price ${Session.formatForPrice.format(value)}, Bidding ${
                            Session.formatForPrice.format(
                                bestBid.cpm
                            )
                        }" else
                        "Waterfall wins with price ${Session.formatForPrice.format(value)}", Log.DEBUG,
                    "CAS"
                )
            }
            biddingManager.onWaterfallWin(value, agent.network)
            // Only the waterfall branch calls reset() here, which clears the retry state and
            // notifies onAdLoaded.
            reset()
            return
        }
        if (Session.isLogging()) {
            MediationLogger.log(getTypeName(), ' ', "Bidding and Waterfall No Fill", Log.DEBUG, "CAS")
        }
        // The highest errorCode among the waterfall agents is reported; units with codes 0 and 2
        // give onLoadFailed(2). If no agent has a code of 0 or more, code 3 is used.
        var errorCode = -1
        waterfallManager.getUnits().forEach {
            if (it is MediationAgent && errorCode < it.errorCode) {
                errorCode = it.errorCode
            }
        }

        if (errorCode < 0) {
            onLoadFailed(3)
        } else {
            onLoadFailed(errorCode)
        }
    }

    open fun onLoadFailed(code: Int) {
        val manager = this.manager ?: return

        // When last-page content exists, a failed auction is reported to listeners as loaded
        // instead. Otherwise failure is reported only from state 0, so each failure is reported
        // once.
        if (manager.getLastPageAdContent() != null) {
            notifyLoaded()
        } else if (loadState == 0) {
            loadState = 2
            val error: String = DeviceUtils.errorMessage(code)
            var item = manager.getOnAdLoadEvent().root
            while (item != null) {
                val nextItem = item.next
                try {
                    item.value.onAdFailedToLoad(adType, error)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                item = nextItem
            }
        }

        val settings = CAS.settings
        // A retry is scheduled only when loading mode is not 5 and at least one unit exists. The
        // previous retry job is cancelled, so at most one is pending.
        if (settings.getLoadingMode() != 5
            && (waterfallManager.getUnits().isNotEmpty() || biddingManager.getUnits().isNotEmpty())
        ) {
            retryJob?.cancel()
            retryCount++
            val delay = DeviceUtils.getRetryInterval(settings) / 10L * retryCount
            if (Session.isLogging()) {
                MediationLogger.log(
                    getTypeName(),
                    ' ',
                    "Wait of automatic request after $delay millis",
                    Log.DEBUG,
                    "CAS"
                )
            }
            // The posted task holds only a weak reference to this request; if the request has been
            // collected, the retry does nothing.
            val reference = WeakReference(this)
            retryJob = CASHandler.post(delay) { retryLoad(reference) }
        }
    }

    private fun notifyLoaded() {
        // A no-fill state 3 blocks onAdLoaded until resetState or failWithNoFill changes the
        // state.
        if (loadState != 1 && loadState != 3) {
            loadState = 1
            manager?.let {
                var item = it.getOnAdLoadEvent()?.root
                while (item != null) {
                    val nextItem = item.next
                    try {
                        item.value.onAdLoaded(adType)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    item = nextItem
                }
            }
        }
    }

    /**
     * The order of the checks matters. In loading mode 5, a no-fill state returns false even when
     * last-page content exists. A Rewarded request with no agent may fall back to the Interstitial
     * request's canShow, called without the top-state check. A missing, uninitialized or disabled
     * manager gives false.
     */
    fun canShow(checkTopState: Boolean) = manager?.let {
        if (it.isInitialized() && it.isEnabled(adType)) {
            when {
                loadState == 3 && CAS.settings.getLoadingMode() == 5 -> false
                checkTopState && !InterstitialAdContent.canShow(adType) -> false
                it.getLastPageAdContent() != null ||
                        waterfallManager.getAgent() != null ||
                        biddingManager.getBestUnit() != null -> true
                adType == AdType.Rewarded
                        && CAS.settings.getAllowInterstitialAdsWhenVideoCostAreLower() ->
                    it.getMediation(AdType.Interstitial, null)?.canShow(false) == true
                else -> false
            }
        } else false
    } ?: false

    fun show(activity: Activity?, callback: AdCallback?, checkTopState: Boolean) {
        var usedAgent: MediationAgent?
        var acty = activity
        // A given Activity is stored as the context. Otherwise the stored context is used if it is
        // an Activity, and failing that the activity tracker's activity.
        if (acty != null) {
            weakContext = acty
        } else {
            acty = getContext() as? Activity
                ?: Session.activityTracker.activityOrNull
        }

        val interstitialResult = InterstitialAdContent(this, callback)
        if (acty == null) {
            Log.e("CAS", getTypeName() + "Activity to present ads are lost.")
            interstitialResult.notifyResult(0)
            return
        }
        val manager = this.manager
        if (manager == null || !manager.isInitialized() || !manager.isEnabled(adType)) {
            interstitialResult.notifyResult(1002)
            return
        }

        when {
            checkTopState && !InterstitialAdContent.canShow(adType) -> {
                interstitialResult.notifyResult(2001)
                return
            }
            InterstitialAdContent.hasCurrent() -> {
                interstitialResult.notifyResult(2002)
                Session.eventLogger.logEvent(
                    adType.name, "Displayed:" +
                            InterstitialAdContent.getCurrent()?.let {
                                InterstitialAdContent.getAgent(it)?.network
                            }
                )
                return
            }
            Session.isAppPaused() -> {
                interstitialResult.notifyResult(2003)
                Session.eventLogger.logEvent(adType.name, "AppPaused")
                return
            }
            else -> {
                // Passing false means the waterfall agent is not handed to restoreAgent.
                usedAgent = pollAgent(false)
                if (usedAgent != null) {
                    interstitialResult.show(usedAgent)
                    return
                } else if (adType == AdType.Rewarded
                    && CAS.settings.getAllowInterstitialAdsWhenVideoCostAreLower()
                    && manager.isEnabled(AdType.Interstitial)
                ) {
                    val interReq = manager.getMediation(AdType.Interstitial, null)
                    if (interReq != null) {
                        if (Session.isLogging()) {
                            MediationLogger.log(
                                getTypeName(),
                                ' ',
                                "Ad not ready. But impression redirected to Interstitial Ad",
                                Log.DEBUG,
                                "CAS"
                            )
                        }
                        // The redirect skips the top-state check and passes this request's context
                        // as the Activity.
                        interReq.show(getContext() as? Activity, callback, false)
                        return
                    }
                }
                manager.getLastPageAdContent()?.let {
                    interstitialResult.show(LastPageAdWrapper(it, waterfallManager))
                    return
                }
            }
        }

        if (Session.isLogging()) {
            MediationLogger.log(getTypeName(), ' ', "Show Failed. Ad are not ready to show.", Log.DEBUG, "CAS")
        }
        // Reaching this point reports 1001 when there is a connection and 2 when there is none.
        if (Session.connectivity.hasConnection()) {
            Session.eventLogger.logEvent(adType.name, "NoFill")
            interstitialResult.notifyResult(1001)
        } else {
            Session.eventLogger.logEvent(adType.name, "NoNet")
            interstitialResult.notifyResult(2)
        }
    }

    /**
     * The bid is used only when its cpm is strictly higher than the waterfall agent's, or when
     * there is no waterfall agent, which counts as -1.0. At equal prices, such as 1.2 against 1.2,
     * the waterfall agent is returned. A bid that holds no agent falls through to the waterfall.
     */
    fun pollAgent(triggerCallback: Boolean): MediationAgent? {
        val agent = waterfallManager.getAgent()
        val bestBid = biddingManager.getBestUnit()
        if (bestBid != null && (agent?.cpm ?: -1.0) < bestBid.cpm) {
            // The agent is read before the field is cleared at the end of this branch, so the
            // caller gets the agent the bid held, and the same agent cannot be handed out twice.
            val linkedAgent = bestBid.agent
            if (linkedAgent != null) {
                // Prepare a fresh agent for the bidding unit and clear its bid
                bestBid.agent?.let { bestBid.initAgent(it, biddingManager) }
                bestBid.resetBid()
                bestBid.agent = null
                return linkedAgent
            }
        }
        if (agent != null) {
            if (triggerCallback) {
                // Only callers that pass true give the returned waterfall agent to restoreAgent.
                waterfallManager.restoreAgent(agent)
            }
            return agent
        }
        return null
    }

    fun onEvent(unit: MediationUnit, event: Int) {
        // The internal handler gets the event before the status listeners. Status listeners are
        // called only when a manager is set.
        eventsHandler?.onEvent(unit, event)
        manager?.let {
            it.getOnStatusChanged()?.let { statusEvent ->
                var item = statusEvent.root
                while (item != null) {
                    val nextItem = item.next
                    try {
                        item.value.onAdStatusChanged(unit)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    item = nextItem
                }
            }
        }
    }

    /**
     * Returns the current floor: applyFloor raises it, and load and selectWinner set it back to
     * 0.0.
     */
    fun getInitialFloor() = floor
    fun setEventsHandler(handler: MediationInternalEvents.Handler?) {
        eventsHandler = handler
    }

    // AppLovin and Fyber are matched against their bidding unit names
    private fun containsNetwork(list: List<MediationUnit>, network: String?): Boolean {
        var name = network
        // For example, an "AppLovin" config is left out of the waterfall when a bidding unit
        // reports the network "MAX". All other names are compared exactly as they are.
        if (name == "AppLovin") {
            name = "MAX"
        } else if (name == "Fyber") {
            name = "FairBid"
        }
        for (unit in list) {
            if (unit.network == name) {
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Kept in the companion object so the posted lambda captures only the weak reference. It
         * calls autoLoad, so switching the loading mode to 5 stops the retries.
         */
        private fun retryLoad(reference: WeakReference<MediationRequest>) {
            reference.get()?.let {
                if (Session.isLogging()) {
                    MediationLogger.log(
                        it.getTypeName(), ' ',
                        MediationLogBuilder.create("Automatic request retry ").append(it.retryCount).toString(),
                        Log.DEBUG,
                        "CAS"
                    )
                }
                it.autoLoad()
            }
        }
    }

}
