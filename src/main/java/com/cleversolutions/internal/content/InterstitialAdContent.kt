/*
 * Runs the show-to-close lifecycle of fullscreen ads. The companion's current field marks the
 * single content on screen. show sets it. The agent then reports a close through resetFlags or a
 * failure through onFailed, and both end in release and usually in reloading the controller.
 * onLaunched guards against the launcher activity restarting while an ad is current. canShow
 * enforces the interstitial interval using the time of the last close.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.DeviceUtils
import com.cleversolutions.internal.lastpagead.LastPageAdWrapper
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.mediation.WaterfallManager
import com.cleversolutions.internal.services.Session
import java.util.concurrent.atomic.AtomicLong

class InterstitialAdContent(
    controller: MediationRequest,
    callback: AdCallback?
) : AdContent(controller, callback) {

    /**
     * show sets this and release clears it.
     */
    private var agent: MediationAgent? = null
    private val pendingTasks = CASEvent<Runnable>()

    fun show(agent: MediationAgent) {
        // current is set before the show attempt, so closes and failures coming back from the
        // agent are acted on only for this content.
        current = this
        this.agent = agent
        logEvent("TryShow", agent)
        agent.tryShowFullscreenAd(this)
    }

    override fun resetFlags(agent: MediationAgent) {
        super.resetFlags(agent)
        // A content that is no longer current only gets its flags set here.
        if (this != current) return
        release(agent)
        Session.instance.getManagerOwner()?.notifyAdClosed()
        // An interstitial always gets onComplete and records its close time for canShow. Other
        // types get onComplete only when the reward was marked.
        if (getController().adType == AdType.Interstitial) {
            lastShownTime.set(System.currentTimeMillis())
            // onComplete
            CallbackTask(getCallback()).post(1)
        } else if (isRewarded) {
            agent.log("Completed")
            // onComplete
            CallbackTask(getCallback()).post(1)
        }
        // This does nothing when the impression was already reported while the ad was shown.
        reportImpression(agent)
        agent.log("Closed")
        logEvent("Closed", agent)
        // onClosed
        CallbackTask(getCallback()).post(2)
        loadNextIfNeeded()
    }

    fun notifyResult(errorCode: Int) {
        // onShowFailed
        CallbackTask(getCallback()).post(3, DeviceUtils.errorMessage(errorCode))
    }

    override fun onFailed(agent: MediationAgent, error: String) {
        super.onFailed(agent, error)
        if (this != current) return
        agent.warning("Show failed: $error")
        agent.setErrorDelay(error, -1)
        release(agent)
        // A LastPageAdWrapper failure goes to the app as show failed with errorMessage(0). For any
        // other agent, the controller tries show again with the same callback and no show-failed
        // event is sent.
        if (agent is LastPageAdWrapper) {
            notifyResult(0)
            loadNextIfNeeded()
        } else {
            if (error.isNotEmpty()) logEvent("Fail:$error", agent)
            loadNextIfNeeded()
            getController().show(null, getCallback(), false)
        }
    }

    /**
     * current and job are cleared first, so a pending retryAfterFailure cannot fire for a content
     * that is already closed.
     */
    private fun release(agent: MediationAgent?) {
        current = null
        this.agent = null
        job?.cancel()
        job = null
        if (agent != null) {
            agent.setContentListener(null)
            agent.safeDisposeAd()
            // Passes 2 when the agent's manager is a WaterfallManager and 1 otherwise.
            getController().dispatchEvent(
                agent,
                if (agent.manager is WaterfallManager) 2
                else 1
            )
        }
        DeviceUtils.clearEvent(pendingTasks)
        // In loading mode 5, release marks the controller no-fill and loadNextIfNeeded skips
        // reloading. In every other mode the controller is reset and loaded again.
        if (CAS.settings.loadingMode == 5) {
            getController().failWithNoFill()
        }
    }

    private fun loadNextIfNeeded() {
        if (CAS.settings.loadingMode != 5) {
            getController().resetState()
            getController().load()
        }
    }

    companion object {
        private var current: InterstitialAdContent? = null
        private var job: CASJob? = null
        private val lastShownTime = AtomicLong(0)

        @JvmStatic
        fun getAgent(content: InterstitialAdContent): MediationAgent? {
            return content.agent
        }

        @JvmStatic
        fun getPendingTasks(content: InterstitialAdContent): CASEvent<Runnable> {
            return content.pendingTasks
        }

        @JvmStatic
        fun retryAfterFailure(content: InterstitialAdContent) {
            // A retry for a content that has already been released or replaced is ignored.
            if (content == current) {
                job = null
                Log.e("CAS", "Restart launcher activity so impression failed")
                content.release(content.agent)
                content.notifyResult(0)
                content.loadNextIfNeeded()
            }
        }

        @JvmStatic
        fun getLastShownTime(): AtomicLong = lastShownTime

        @JvmStatic
        fun getJob(): CASJob? = job

        @JvmStatic
        fun getCurrent(): InterstitialAdContent? = current

        @JvmStatic
        fun setJob(value: CASJob?) {
            job = value
        }

        val hasCurrent: Boolean
            get() = current != null

        /**
         * Any pending retry is cancelled first. A new retry is scheduled 2000 ms later only when
         * an ad is current and the activity was started with the MAIN action and the LAUNCHER
         * category. release cancels it if the ad closes in time.
         */
        fun onLaunched(activity: Activity) {
            job?.cancel()
            job = null
            val ad = current ?: return
            val intent = activity.intent ?: return
            if (intent.action != Intent.ACTION_MAIN) return
            val categories = intent.categories
            if (categories == null || !categories.contains(Intent.CATEGORY_LAUNCHER)) return
            job = CASHandler.post(2000) { retryAfterFailure(ad) }
        }

        /**
         * For example, with an interval of 30 and a last close at 100000 ms, a check at 120000 ms
         * gives 100000 + 30000 >= 120000, which is false. A check at 130001 ms is true. An
         * interval below 1 turns the limit off, and the initial time of 0 allows the first show.
         */
        fun canShow(type: AdType): Boolean {
            if (type == AdType.Interstitial) {
                val interval = CAS.settings.interstitialInterval
                if (interval < 1) return true
                val time = lastShownTime.get()
                if (time + interval * 1000L >= System.currentTimeMillis()) {
                    return false
                }
            }
            return true
        }
    }

}
