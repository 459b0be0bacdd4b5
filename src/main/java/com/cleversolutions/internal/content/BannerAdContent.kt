/*
 * Wraps one banner agent for display inside a banner container. Construction registers this
 * content as the agent's content listener. attachTo moves the agent's view into the container and
 * reports the first show. hide pauses the agent and empties the container. destroy detaches the
 * listeners and queues disposal of the ad.
 */
package com.cleversolutions.internal.content

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationLogBuilder
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.impl.CASBannerInternal
import com.cleversolutions.internal.mediation.MediationLoadListener
import com.cleversolutions.internal.mediation.MediationRequest

class BannerAdContent(
    private val agent: MediationBannerAgent,
    controller: MediationRequest
) : AdContent(controller, null) {

    /**
     * This registration routes the agent's click and impression events to this content. destroy
     * undoes it.
     */
    init {
        agent.setContentListener(this)
    }

    fun attachLoadListener(listener: MediationLoadListener?) {
        agent.setLoadListener(listener)
    }

    val bannerAgent: MediationBannerAgent
        get() = agent

    val isRefreshPaused: Boolean
        get() = agent.refreshPaused.get()

    val isRefreshable: Boolean
        get() = agent.refreshable

    fun completeImpression() {
        try {
            agent.impressionComplete()
        } catch (ex: Throwable) {
            agent.warning("Impression complete: $ex")
        }
    }

    fun reportImpression() {
        reportImpression(agent)
    }

    /**
     * Returns false for a null view, a size mismatch or a failed add. Returns true without
     * re-adding anything when the view is already the container's child.
     */
    fun attachTo(container: CASBannerInternal): Boolean {
        val view = agent.view
        if (view == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        if (container.size != agent.size) {
            agent.warning(
                MediationLogBuilder.begin("Size not match with required: ")
                    .append(container.size).toString()
            )
            return false
        }
        // A view already inside this container skips the move, so it is not reported as shown a
        // second time.
        if (view.parent != container) {
            // An Android view must be detached from its old parent before addView, or addView
            // throws.
            try {
                (view.parent as? ViewGroup)?.removeView(view)
            } catch (ex: Throwable) {
                agent.warning("Remove banner from parent: $ex")
            }
            try {
                // The container is emptied so that it holds only this banner.
                container.removeAllViewsInLayout()
            } catch (ex: Throwable) {
                agent.warning("Remove all child: $ex")
            }
            try {
                view.visibility = View.VISIBLE
                container.addView(view)
                // Ensure that view not paused and ready for present
                agent.resume()
                // isShown is set by the first reportShown, so re-attaching an already shown banner
                // only logs.
                if (isShown) {
                    agent.log("Shown")
                } else {
                    reportShown(agent)
                    logEvent("TryShow", agent)
                }
            } catch (ex: Throwable) {
                agent.warning("Attach banner view: $ex")
                // A failed attach asks the container for the next ad, in addition to returning
                // false.
                container.loadNextAd()
                return false
            }
        }
        return true
    }

    fun hide(container: CASBannerInternal) {
        // GONE marks the banner as hidden, so a repeated hide does nothing.
        if (agent.view?.visibility == View.GONE) return
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (ex: Throwable) {
            agent.warning("Exception on pause: $ex")
        }
        agent.view?.visibility = View.GONE
        try {
            container.removeAllViewsInLayout()
        } catch (ex: Throwable) {
            agent.warning("Remove all child: $ex")
        }
    }

    fun destroy() {
        // The callback and listeners are cleared right away so no events arrive after destroy. The
        // disposal itself is deferred through CASHandler.post.
        setCallback(null)
        agent.setLoadListener(null)
        agent.setContentListener(null)
        CASHandler.post {
            disposeAd(this)
        }
    }

    override fun onClick(agent: MediationAgent) {
        // Report Impression when user touch on banner
        reportImpression(bannerAgent)
        super.onClick(agent)
    }

    companion object {
        private fun disposeAd(owner: BannerAdContent) {
            owner.agent.safeDisposeAd()
        }
    }

}
