/*
 * Carries one callback event, as a code and a payload, to the main thread. post stores both values
 * and queues the task through CASHandler.main. run then calls dispatch, which maps the code to a
 * callback method. Each sender shown creates a fresh task for every post, so a stored code is
 * never overwritten before it runs.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.bidding.BiddingLogBuilder
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.basement.CASHandler

class CallbackTask(private val callback: AdCallback?) : Runnable {
    /**
     * -1 matches no branch, so running the task before any post dispatches nothing.
     */
    private var code = -1
    private var payload: Any = Unit

    override fun run() {
        callback?.let { dispatch(it, code, payload) }
    }

    fun post(code: Int, payload: Any = Unit) {
        this.code = code
        this.payload = payload
        // With a null callback nothing is queued at all.
        if (callback != null) CASHandler.main(this)
    }

    /**
     * Codes: 0 clicked, 1 complete, 2 closed, 3 show failed, 4 show failed and closed,
     * 5 shown, 6 revenue paid, 7 shown and revenue paid.
     */
    private fun dispatch(
        callback: AdCallback,
        code: Int,
        payload: Any
    ) {
        try {
            when (code) {
                0 -> callback.onClicked()
                1 -> callback.onComplete()
                2 -> callback.onClosed()
                3 -> callback.onShowFailed(payload as String)
                // Code 4 expands to show failed and then closed with the same payload, so its
                // payload must be a String.
                4 -> {
                    dispatch(callback, 3, payload)
                    dispatch(callback, 2, payload)
                }
                5 -> callback.onShown(payload as AdStatusHandler)
                // Callbacks that do not implement AdPaidCallback receive nothing for code 6.
                6 -> {
                    if (callback is AdPaidCallback) {
                        callback.onAdRevenuePaid(payload as AdStatusHandler)
                    }
                }
                7 -> {
                    // Each nested dispatch has its own try/catch, so if onShown throws, the
                    // revenue callback still runs.
                    dispatch(callback, 5, payload)
                    dispatch(callback, 6, payload)
                }
            }
        } catch (ex: Throwable) {
            // Exceptions thrown by the app's callback are only logged
            ErrorLogger.log(
                ex,
                BiddingLogBuilder.begin("Callback: $code", ": "),
                "CAS",
                ex
            )
        }
    }

}
