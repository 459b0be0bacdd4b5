/*
 * Takes a fixed snapshot of an ad's status at the moment of impression, together with a price
 * derived from the net CPM. report then passes that price to revenue tracking and logs the
 * impression.
 */
package com.cleversolutions.internal.content

import android.content.Context
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingLogBuilder
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.internal.services.Session

class AdImpression(
    ad: AdStatusHandler,
    netCpm: Double,
    override val priceAccuracy: Int
) : AdStatusHandler {

    override val adType: AdType = ad.adType
    override val network: String = ad.network
    override val versionInfo: String = ad.versionInfo
    override val identifier: String = ad.identifier
    override val status: String = ""
    override val impressionDepth: Int = ad.impressionDepth
    override val lifetimeRevenue: Double = ad.lifetimeRevenue
    override val isAdCached: Boolean = true
    override val error: String = ""
    /**
     * With priceAccuracy 2 the price is always 0.0. Otherwise it is netCpm times the events rate,
     * rounded to six decimals. For example, netCpm 0.0012345678 at rate 1 gives rint(1234.5678) =
     * 1235, and 1235 / 1E6 = 0.001235.
     */
    private val price =
        if (priceAccuracy == 2) 0.0
        else Math.rint(
            netCpm * Session.instance.events.rate * 1E6
        ) / 1E6
    /**
     * AdContent passes agent.cpm / 1000, so multiplying by 1000 gives back the agent's own cpm.
     */
    override val cpm: Double = netCpm * 1000.0

    /**
     * The ID is read once. Anything the ad throws is logged and turned into null, so building the
     * impression never fails on it.
     */
    override val creativeIdentifier: String? = try {
        ad.creativeIdentifier
    } catch (ex: Throwable) {
        ErrorLogger.log(
            ex,
            BiddingLogBuilder
                .begin("[" + ad.network + "] Get creative ID failed", ": "),
            "CAS",
            ex
        )
        null
    }

    override fun toggleIgnoreMode() {
        // Do nothing
    }

    fun getPrice(): Double = price

    fun report(context: Context?) {
        val session = Session.instance
        // Nothing is reported while events are blocked, or when the network is empty or
        // "LastPage". A null context skips only revenue tracking; the impression is still logged.
        if (session.eventsBlocked != true && !network.isEmpty() && network != "LastPage") {
            if (context != null) {
                session.trackRevenue(context, price)
            }
            session.events.logImpression(this)
        }
    }
}
