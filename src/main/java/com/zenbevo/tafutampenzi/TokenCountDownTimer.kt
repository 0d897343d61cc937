/*
 * Countdown that lowers a shared token counter by one on every tick and stores it divided by 60 in
 * tinyDB as tokensBalance. The caller holds the same DoubleRef and sees each decrement. On finish
 * it toasts, finishes the activity and clears the activity's timer.
 */
package com.zenbevo.tafutampenzi

import android.os.CountDownTimer
import kotlin.jvm.internal.Ref

class TokenCountDownTimer(private val activity: LiveActivity,private val remainingTokens: Ref.DoubleRef,private val totalCreditsMillis:Double, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        remainingTokens.element -= 1.0
        // Example: 120 remaining becomes 119 and is stored as 119 / 60 ≈ 1.983.
        activity.tinyDB.putDouble("tokensBalance", remainingTokens.element / 60.0)
    }

    override fun onFinish() {
        activity.toastMessage("Your TOKENS has been finished")
        activity.finish()
        activity.timer = null
    }

}
