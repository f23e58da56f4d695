/*
 * Shows the app's alert dialog, driven by the model in MainActivity.alertDialogState: an icon and
 * title row, a message, then accept and cancel buttons. Each button first hides the dialog by
 * giving the activity an empty CcAlertDialogModel(false) and then runs the action it read from the
 * model. The title's text style follows the activity's orientation. The preview calls the same
 * composable, so it shows whatever the activity state holds at the time.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoHorizontal
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingTop
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.entities.CcAlertDialogModel
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
fun CcAlertDialog() {

    // Collected as state, so each new model from MainActivity recomposes the dialog with fresh
    // titles and actions.
    val alertState = MainActivity.alertDialogState.collectAsState()

    // Only the orientation is read from here: LANDSCAPE gives the title TextType.PRIMARY_24_700,
    // and any other orientation gives PRIMARY_16_600.
    val mActivityState = MainActivity.mainActivityUiState.collectAsState()

    // Tapping outside the card or pressing back counts as cancelling, so the cancel action runs
    // first and the dialog is hidden afterwards.
    Dialog(
        onDismissRequest = {
            alertState.value.cancelAction.invoke()
            DemoApp.activity?.updateAlertModel(newModel = CcAlertDialogModel(false))
        }
    ) {
        // RoundedCornerShape(12) with an Int means 12 percent of the card's size, not 12 dp, so
        // the corners grow with the card.
        Card(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            shape = RoundedCornerShape(12)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {

                // All six fields come from the model currently in alertState, so a new model swaps
                // the texts and actions together.
                val title = alertState.value.title
                val message = alertState.value.message
                val acceptTitle = alertState.value.acceptTitle
                val cancelTitle = alertState.value.cancelTitle
                // Taken with the texts: hiding the dialog below may hand alertState the empty model
                // before the action is read.
                val acceptAction = alertState.value.acceptAction
                val cancelAction = alertState.value.cancelAction

                // Icon and title sit side by side with 6 dp between them, packed to the start of
                // the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.Start)
                ) {
                    // DrawableResolver chooses the actual drawable for the resource id; the icon
                    // is kept at 46 dp.
                    Image(
                        painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_combo_cleaner)),
                        contentDescription = null,
                        modifier = Modifier.size(46.dp)
                    )

                    // The title is capped at 2 lines and the message at 6, so long texts are cut
                    // off instead of growing the card.
                    CcText(
                        text = title,
                        type = if (mActivityState.value.orientation != CcOrientation.LANDSCAPE) TextType.PRIMARY_16_600 else TextType.PRIMARY_24_700,
                        modifier = Modifier.padding(paddingNoVertical),
                        maxLines = 2
                    )
                }

                CcText(
                    text = message,
                    type = TextType.DESCRIPTION_15_400,
                    modifier = Modifier.padding(paddingTop),
                    maxLines = 6
                )

                // Accept is the bordered button and cancel the filled one. The dialog is hidden
                // before the action runs, so any alert that the action opens is requested after
                // the hide.
                CcButton(
                    model = ButtonModel(
                        type = ButtonType.BORDERED,
                        text = acceptTitle,
                        textType = TextType.BLUE_16_500,
                        padding = paddingNoHorizontal,
                        action = {
                            DemoApp.activity?.updateAlertModel(newModel = CcAlertDialogModel(false))
                            acceptAction.invoke()
                        }
                    )
                )

                // Same order as the accept button: hide first, then run the cancel action captured
                // from the model.
                CcButton(
                    model = ButtonModel(
                        type = ButtonType.FILLED,
                        text = cancelTitle,
                        textType = TextType.WHITE_16_500,
                        action = {
                            DemoApp.activity?.updateAlertModel(newModel = CcAlertDialogModel(false))
                            cancelAction.invoke()
                        },
                        padding = paddingNoAll
                    )
                )
            }
        }
    }
}

/**
 * The preview renders the dialog from the activity's current alert state and adds no sample data
 * of its own.
 */
@Composable
@Preview
fun CcAlertDialogPrev() {
    CcAlertDialog()
}
