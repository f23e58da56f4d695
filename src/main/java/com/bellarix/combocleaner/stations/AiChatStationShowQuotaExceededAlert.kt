/*
 * Shows the quota-exceeded dialog on the current activity and does nothing when there is none. The
 * premium flag from MainActivity's UI state picks the message and decides whether an Upgrade
 * button is added. Its handler opens the buy screen. The No Thanks and cancel handlers have empty
 * bodies, so those choices only close the dialog. Button colors are applied from the show
 * listener, because the dialog's buttons can be fetched only once it is shown.
 */
package com.bellarix.combocleaner.stations

import android.app.AlertDialog
import android.content.DialogInterface
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.alertButtonColor
import com.bellarix.combocleaner.screens.Screen

internal object AiChatStationShowQuotaExceededAlert : () -> Unit {
    override fun invoke(){
        DemoApp.activity?.let { activity ->
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle(DemoApp.getResString(R.string.AiChatQuotaExceeded))
            // Premium is read once when the dialog is built, so the dialog does not change if the
            // state changes while it is open.
            val premium = MainActivity.mainActivityUiState.value.premium
            builder.setMessage(
                if (premium)
                    DemoApp.getResString(R.string.AiChatQuotaExceededPremium)
                else
                    DemoApp.getResString(R.string.AiChatQuotaExceededFree)
            )
            if (!premium) {
                builder.setPositiveButton(DemoApp.getResString(R.string.Upgrade), ::openBuyScreen)
            }
            builder.setNegativeButton(R.string.NoThanks, ::onNoThanksClick)
            builder.setOnCancelListener(::onCancelled)

            val buttonColor = alertButtonColor(activity)
            val dialog = builder.create()
            dialog.setOnShowListener(
                DialogInterface.OnShowListener { tintButtons(dialog, buttonColor) }
            )
            dialog.show()
        }

    }

    /**
     * If no activity is present at click time, the click does nothing.
     */
    fun openBuyScreen(di: DialogInterface, i: Int) {
        DemoApp.activity?.let { activity ->
            activity.navigate(Screen.BuyScreen.route)
        }
    }

    fun onNoThanksClick(di: DialogInterface, i: Int) {
    }

    fun onCancelled(dialog: DialogInterface) {
    }

    /**
     * For premium users there is no positive button, so getButton can return null, which the safe
     * calls absorb.
     */
    fun tintButtons(dialog: AlertDialog, color: Int) {
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton?.setTextColor(color)

        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton?.setTextColor(color)
    }
}
