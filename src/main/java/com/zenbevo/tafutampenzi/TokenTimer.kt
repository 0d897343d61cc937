/*
 * Countdown timer for a call: each tick shows whole seconds left, decrements the shared token
 * counter and stores it divided by 60 as the balance; finishing closes the activity.
 */
package com.zenbevo.tafutampenzi

import android.os.CountDownTimer
import android.widget.TextView

import kotlin.jvm.internal.Ref

class TokenTimer(private val activity: CallActivity, private val remainingTokens: Ref.DoubleRef, private val totalCreditsMillis: Double, millisInFuture:Long, countDownInterval:Long): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division: 59999 ms shows as 59.
        activity.findViewById<TextView>(R.id.tvTimer).text = "${millisUntilFinished / 1000} Secs"
        remainingTokens.element --
        activity.tinyDB.putDouble("tokensBalance", remainingTokens.element / 60)
    }

    override fun onFinish() {
        activity.showLongToast("Your TOKENS has been finished")
        activity.finish()
        activity.timer = null
    }
}
