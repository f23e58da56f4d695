/*
 * Shows one toast at a time on the main thread. It keeps the toast up for duration ms by showing
 * it again on each 950 ms tick of a CountDownTimer. A new call first cancels the current toast and
 * timer, so earlier text is replaced.
 */
package com.bellarix.combocleaner.utils

import android.os.CountDownTimer
import android.widget.Toast
import androidx.annotation.StringRes
import com.bellarix.combocleaner.DemoApp

/**
 * Helper for showing toasts.
 * */
object ToastHelper {

    var mToastToShow: Toast? = null

    var toastCountDown: CountDownTimer? = null

    fun showToast(text: String, duration: Long = 1000){
        Run.launchOnMainThread {
            // Cancel all previous
            mToastToShow?.cancel()
            toastCountDown?.cancel()
            toastCountDown = null
            mToastToShow = Toast.makeText(
                DemoApp.activity,
                text,
                Toast.LENGTH_LONG
            )
            // Each tick shows the toast again while the timer runs. onFinish then cancels it and
            // sets both fields to null, so the next call starts clean.
            toastCountDown = object : CountDownTimer(duration, 950) {
                override fun onTick(millisUntilFinished: Long) {
                    mToastToShow?.show()
                }

                override fun onFinish() {
                    mToastToShow?.cancel()
                    toastCountDown?.cancel()
                    toastCountDown = null
                    mToastToShow = null
                }
            }
            mToastToShow?.show()
            toastCountDown?.start()
        }
    }

    fun showToast(@StringRes textResId: Int, duration: Long = 1000){
        Run.launchOnMainThread {
            // The string is resolved on the main thread. The String overload is then already on
            // that thread, so it runs its body directly.
            showToast(DemoApp.getResString(textResId), duration)
        }
    }

}
