package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationRequest
import com.cleversolutions.internal.services.Session
import com.cleversolutions.ads.mediation.MediationLogBuilder

abstract class AdContent(
    private val controller: MediationRequest,
    private var callback: AdCallback?
) {

    /**
     * State bits: 1 shown, 2 impression reported, 4 rewarded.
     */
    private var flags = 0

    /**
     * Returns `true` if content already shown at scene to user.
     */
    val isShown: Boolean
        get() = flags and 1 == 1

    /**
     * Returns `true` if user got reward.
     */
    val isRewarded: Boolean
        get() = flags and 4 == 4

    /**
     * Will be called when user get reward.
     */
    fun markRewarded() {
        // Keeps the other bits, e.g. flags 1 (shown) becomes 5 (shown and rewarded).
        flags = flags or 4
    }

    fun getController(): MediationRequest = controller

    fun getCallback(): AdCallback? = callback
    fun setCallback(callback: AdCallback?) {
        this.callback = callback
    }

    open fun resetFlags(agent: MediationAgent) {
        // Sets the shown and impression bits, so later reportShown and reportImpression calls do
        // nothing for this content; the rewarded bit stays as markRewarded left it.
        flags = flags or 3
    }

    fun reportImpression(agent: MediationAgent) {
        if (flags and 2 != 2) {
            // cpm is per thousand impressions, so a cpm of 2.5 reports a net price of 0.0025 for
            // this one impression.
            reportImpressionPaid(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        }
    }

    fun clearImpressionFlag() {
        // Clears only bit 2, so one more impression can be reported while the shown and rewarded
        // bits stay.
        flags = flags and 2.inv()
    }

    fun reportShown(agent: MediationAgent) {
        // Shown is reported once per content; repeated calls, e.g. re-attaching a banner, do
        // nothing.
        if (flags and 1 == 1) return
        flags = flags or 1
        val impression = AdImpression(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        val creativeIdentifier = impression.creativeIdentifier
        agent.log(
            if (creativeIdentifier != null) "Shown creative: $creativeIdentifier"
            else "Shown"
        )
        val callbackTask = CallbackTask(getCallback())
        // When the agent waits for payments, revenue is reported later through
        // reportImpressionPaid, so only onShown is posted now.
        if (agent.isWaitForPayments) {
            // onShown
            callbackTask.post(
                5,
                impression
            )
        } else {
            // Bit 2 is set before reporting so revenue is counted only once, even if
            // reportImpressionPaid runs later.
            if (flags and 2 != 2) {
                flags = flags or 2
                agent.log(
                    MediationLogBuilder.begin("Impression: ")
                        .append(Session.instance.formatForPrice.format(impression.getPrice()))
                        .toString()
                )
                impression.report(agent.getContext())
                // onShown and onAdRevenuePaid
                callbackTask.post(
                    7,
                    impression
                )
            } else {
                // onShown
                callbackTask.post(
                    5,
                    impression
                )
            }
        }
    }

    fun reportImpressionPaid(
        agent: MediationAgent,
        netCpm: Double,
        priceAccuracy: Int
    ) {
        // Guards against double revenue when reportShown already reported the impression.
        if (flags and 2 == 2) return
        flags = flags or 2
        val impression = AdImpression(agent, netCpm, priceAccuracy)
        agent.log(
            MediationLogBuilder.begin("Impression: ")
                .append(Session.instance.formatForPrice.format(impression.getPrice()))
                .toString()
        )
        impression.report(agent.getContext())
        // Revenue goes only to callbacks that implement AdPaidCallback; other callbacks get
        // nothing.
        val callback = getCallback() as? AdPaidCallback
        if (callback != null) {
            // onAdRevenuePaid
            CallbackTask(callback).post(
                6,
                impression
            )
        }
    }

    open fun onClick(agent: MediationAgent) {
        agent.log("Click")
        logEvent("Click", agent)
        // onClicked
        CallbackTask(getCallback()).post(0, Unit)
    }

    open fun onFailed(agent: MediationAgent, error: String) {
        // Marks the content finished so no shown or impression events follow a failure; the
        // rewarded bit is left as it was, since a failure earns no reward.
        flags = flags or 3
    }

    protected fun logEvent(action: String, agent: MediationAgent) {
        val session = Session.instance
        // Events are skipped when blocked or when the agent has no network name; eventsBlocked is
        // nullable, so only an explicit true blocks them.
        if (session.eventsBlocked != true && agent.network.isNotEmpty()) {
            val manager = controller.manager ?: return
            val appKey = manager.settings.appKey
            session.events.logEvent(agent, action, appKey)
        }
    }

}
