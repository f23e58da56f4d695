/*
 * Asks the user to confirm deleting one image station's selected items and, on confirmation,
 * starts MediaStation's post-alert clearing through Run.launch. Declining or dismissing the dialog
 * marks the station FINISHED instead. Button text colors are applied from the show listener, so
 * the buttons are recolored only once the dialog is showing.
 */
package com.bellarix.combocleaner.stations

import android.app.AlertDialog
import android.content.DialogInterface
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.alertButtonColor
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.media.BaseImageStation
import com.bellarix.combocleaner.utils.Run

class ClearAction(private val station: BaseImageStation) : Function0<Unit> {
    override operator fun invoke() {
        // With no current activity, no dialog appears and the station's status is left unchanged.
        DemoApp.activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(DemoApp.getResString(R.string.DeleteSelectedQuestion))
            // The message is formatted with the station's selectedCount as its argument.
            builder.setMessage(DemoApp.getResString(R.string.SelItemsWillBeDeleted, station.selectedCount))
            builder.setPositiveButton(DemoApp.getResString(R.string.Delete), DialogInterface.OnClickListener { di, i ->
                launchClearAfterAlert(di, i)
            })
            builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                station.updateStatus(StationStatus.FINISHED)
            }
            // Cancelling by back press or an outside touch takes the same path as the negative
            // button, so both non-confirm exits end in FINISHED.
            builder.setOnCancelListener{ _ ->
                station.updateStatus(StationStatus.FINISHED)
            }
            // The color is resolved once, before the dialog is created, and then captured by the
            // show listener.
            val buttonColor = alertButtonColor(activity)
            val dialog = builder.create()
            dialog.setOnShowListener(DialogInterface.OnShowListener { di ->
                setDialogButtonColors(dialog, buttonColor, di)
            })
            dialog.show()
        }
    }

    companion object {
        private fun setDialogButtonColors(dialog: AlertDialog, i: Int, di: DialogInterface) {
            // Safe calls skip any button the dialog lacks instead of throwing.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(i)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(i)
        }

        private fun launchClearAfterAlert(di: DialogInterface, i: Int) {
            Run.launch { MediaStation.clearAfterAlert() }
        }
    }
}
