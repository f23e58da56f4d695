/*
 * Shows the support flow as either a contact form or a sent confirmation, chosen by SupportScreen
 * from the status in SupportStation.baseUiState. The form reads every field value and the
 * attachment list from SupportStation.supportUiState. Each edit, attach, remove and send goes back
 * through a SupportStation method, so the values live in the station rather than in this screen.
 * Both screens build a BaseScreenModel, pass their bar settings and content lambda to assignFrom,
 * and size their content from the model's uiState.width. Leaving the confirmation navigates back
 * first and then clears SupportStation after a delay.
 */
package com.bellarix.combocleaner.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.painterResource
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.supportAttachmentBack
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.isValidEmail
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.Keyboard
import com.bellarix.combocleaner.screens.primitives.keyboardAsState
import com.bellarix.combocleaner.screens.primitives.OutlinedTextFieldValidation
import com.bellarix.combocleaner.stations.SupportStation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

/**
 * Confirmation shown once the station status is no longer IDLE. The bottom bar button and the
 * system back gesture both lead into the same once-only action, which navigates back and then
 * clears the station.
 */
@Composable
fun SupportExitScreen() {

    // Remembered flag that lets the exit action run only once per composition of this screen,
    // however many taps or back presses arrive.
    var backPressed by remember { mutableStateOf(false) }
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()

    // Keyed on backPressed, so a fresh lambda is built after the flag flips. If the button is
    // tapped twice quickly, the first call sets the flag and navigates; the second sees true and
    // does nothing.
    val action: () -> Unit = remember(backPressed)
    {
        return@remember {
            if (backPressed == false)
            {
                backPressed = true
                // Navigation is requested before the station is cleared, so this screen starts
                // leaving while the station still holds its post-send state.
                DemoApp.activity?.navigateBack()
                // SupportStation.clear runs only after the delay given to Run.after, not in the
                // same step as navigateBack.
                Run.after(500) {
                    SupportStation.clear()
                }
            }
        }
    }

    // The bottom bar button gets action wrapped in Run.launch, while the BackHandler below calls
    // action directly. Both paths meet the same backPressed guard.
    val runAction: () -> Unit = remember(action)
    {
        return@remember {
            Run.launch {
                action()
            }
        }
    }

    // Intercepts system back so it cannot bypass the once-only navigate-and-clear path.
    BackHandler(enabled = true) {
        action()
    }

    BaseScreen(
        screenModel = BaseScreenModel().apply {
            // The bottom bar shows no info text and keeps its button enabled; only the button text
            // and action are configured besides the top text.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.SupportScreenTopText),
                    bottomBarInfoText = "",
                    bottomBarButtonAction = runAction,
                    bottomBarButtonEnabled = true,
                    bottomBarButtonText = stringResource(R.string.BackToDashBoard)
                )
            ) {

                // Read from the same BaseScreenModel so the content width follows whatever width
                // the model reports.
                val uiState by this@apply.uiState.collectAsState()

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingAll),
                    verticalArrangement = Arrangement.Top
                ){
                    Column(
                        modifier = Modifier
                            .width(uiState.width)
                            .align(Alignment.CenterHorizontally)
                    ){
                        // This spacer and the matching one after the texts each take half of the
                        // free height, so the icon and texts sit vertically centred in the column.
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                        )
                        Image(
                            painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_check)),
                            contentDescription = null,
                            modifier = Modifier
                                .size(72.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                        CcText(
                            text = stringResource(R.string.SupportMessageSent),
                            type = TextType.SECONDARY_16_500,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(paddingAll)
                        )
                        // The description uses a larger text type when the activity reports
                        // landscape, and the smaller one otherwise.
                        CcText(
                            text = stringResource(R.string.SupportMessageSentDescription),
                            type = if (mainActivityUiState.orientation == CcOrientation.LANDSCAPE)
                                TextType.DESCRIPTION_15_400
                            else TextType.DESCRIPTION_13_400,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                        )
                        Spacer(
                            modifier = Modifier
                                .weight(1f)
                        )
                    }

                }

            }
        }
    )
}

/**
 * Form for a support message: name, email, subject and message fields, a list of attached files,
 * and a button to attach more. Sending is wired to the bottom bar button, and leaving is wired to
 * the top bar back action and system back.
 */
@Composable
fun SupportFormScreen(){

    val supportUiState by SupportStation.supportUiState.collectAsState()
    // Once-only guard for leaving the form, so repeated back presses start at most one navigation.
    var backPressed by remember { mutableStateOf(false) }
    val deviceInfoUiState by DeviceInfo.deviceInfoUiState.collectAsState()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyboard state read as a delegated property, so each read inside the lambda below fetches
    // the current value rather than a copy taken when the lambda was built.
    val isKeyboardOpen by keyboardAsState()
    val space = 8.dp

    // Keyed on the keyboard controller, the flag and the keyboard state, so the top bar and
    // BackHandler receive a rebuilt lambda whenever any of these change. The keyboard is hidden on
    // every call, even when the guard stops a second navigation.
    val runAction: () -> Unit = remember(keyboardController, backPressed, isKeyboardOpen)
    {
        return@remember {
            keyboardController?.hide()

            if (backPressed == false)
            {
                backPressed = true

                Run.launch{

                    // Navigate back only once the keyboard has closed
                    while (isKeyboardOpen != Keyboard.Closed)
                    {
                        // Polls every 10 ms inside the launched block until the keyboard reports
                        // Closed, then falls through to navigation.
                        Thread.sleep(10L)
                    }

                    DemoApp.activity?.navigateBack()
                }
            }
        }
    }

    // System back takes the same path as the top bar back arrow, so the keyboard is hidden and
    // navigation waits for it to close.
    BackHandler(enabled = true) {

        runAction()

    }

    BaseScreen(
        screenModel = BaseScreenModel().apply {
            // Bottom bar state is recomputed from the station and device info on each
            // recomposition.
            assignFrom(
                BaseScreenUiState(
                    topText = stringResource(R.string.SupportScreenTopText),
                    topBarBackAction = runAction,
                    bottomBarInfoText = if (supportUiState.attSizeRemaining > 0)
                        ""
                    else stringResource(id = R.string.AttachmentsTooBig),
                    bottomBarButtonText = if (deviceInfoUiState.internetAvailable)
                        stringResource(R.string.SendMessage)
                    else stringResource(R.string.NoInternetConnection),
                    bottomBarButtonEnabled = deviceInfoUiState.internetAvailable &&
                            supportUiState.formValid,
                    bottomBarButtonAction = SupportStation::sendMessage
                )
            ) {

                val uiState by this@apply.uiState.collectAsState()

                // A tap on the list area outside the fields hides the soft keyboard.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingHorizontal)
                        .pointerInput(Unit) {
                            detectTapGestures(
                                onTap = {
                                    keyboardController?.hide()
                                }
                            )
                        }
                ){

                    // First lazy item: the title, the description and the four input fields,
                    // stacked in one column centred at the model width.
                    item {

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                        ){
                            CcText(
                                text = stringResource(R.string.SupportScreenTitle),
                                type = TextType.SECONDARY_16_500,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally)
                            )
                            Spacer(
                                modifier = Modifier.height(space)
                            )
                            CcText(
                                text = stringResource(R.string.SupportScreenDescription),
                                type = TextType.DESCRIPTION_13_400,
                                maxLines = 5,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally)
                            )
                            Spacer(
                                modifier = Modifier.height(space)
                            )
                            // The field is shown from the station's name and writes each change
                            // back through nameChanged. The error text appears only when the name
                            // equals the empty string, so a name of just spaces shows no error.
                            OutlinedTextFieldValidation(
                                value = supportUiState.name,
                                onValueChange = SupportStation::nameChanged,
                                label = ComposableSingletonsScreens.SupportScreenKt.nameLabel,
                                placeholder = ComposableSingletonsScreens.SupportScreenKt.namePlaceholder,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                error =
                                if (supportUiState.name == "")
                                    stringResource(R.string.PleaseEnterYourName)
                                else "",
                                singleLine = false,
                                maxLines = 1
                            )
                            Spacer(
                                modifier = Modifier.height(space)
                            )
                            // Unlike the other fields, the error here depends on isValidEmail
                            // rather than emptiness. An address that fails that check shows
                            // EmailIsNotValid; otherwise the empty string is passed.
                            OutlinedTextFieldValidation(
                                value = supportUiState.email,
                                onValueChange = SupportStation::emailChanged,
                                label = ComposableSingletonsScreens.SupportScreenKt.emailLabel,
                                placeholder = ComposableSingletonsScreens.SupportScreenKt.emailPlaceholder,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                error =
                                if (supportUiState.email.isValidEmail())
                                    ""
                                else stringResource(R.string.EmailIsNotValid),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                singleLine = false,
                                maxLines = 1
                            )
                            Spacer(
                                modifier = Modifier.height(space)
                            )
                            // Subject follows the same empty-string rule as the name field, with
                            // its own error text.
                            OutlinedTextFieldValidation(
                                value = supportUiState.subject,
                                onValueChange = SupportStation::subjectChanged,
                                label = ComposableSingletonsScreens.SupportScreenKt.subjectLabel,
                                placeholder = ComposableSingletonsScreens.SupportScreenKt.subjectPlaceholder,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                error =
                                if (supportUiState.subject == "")
                                    stringResource(R.string.PleaseEnterSubject)
                                else "",
                                singleLine = false,
                                maxLines = 1
                            )
                            Spacer(
                                modifier = Modifier
                                    .height(space)
                            )
                            // The message field is the only one allowing up to three lines; the
                            // others are limited to one.
                            OutlinedTextFieldValidation(
                                value = supportUiState.message,
                                onValueChange = SupportStation::messageChanged,
                                label = ComposableSingletonsScreens.SupportScreenKt.messageLabel,
                                placeholder = ComposableSingletonsScreens.SupportScreenKt.messagePlaceholder,
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                error =
                                if (supportUiState.message == "")
                                    stringResource(id = R.string.PleaseEnterMessage)
                                else "",
                                singleLine = false,
                                maxLines = 3
                            )

                            Spacer(
                                modifier = Modifier
                                    .height(space)
                            )

                        }

                    }

                    // Adds one lazy item per attached file, in list order. No item key is given,
                    // so items are matched by position when the list changes.
                    supportUiState.attacheFiles.forEach {
                        item {

                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ){
                                Row(
                                    modifier = Modifier
                                        .width(uiState.width)
                                        .align(Alignment.CenterHorizontally)
                                        .background(
                                            MaterialTheme.colorScheme.supportAttachmentBack,
                                            RoundedCornerShape(5.dp)
                                        )
                                ){
                                    // weight(1f) gives the title all width left over by the 24 dp
                                    // delete icon, and the title is kept to one line.
                                    CcText(
                                        it.title,
                                        TextType.DESCRIPTION_13_400,
                                        Modifier
                                            .padding(paddingAll)
                                            .weight(1f),
                                        TextAlign.Start,
                                        1
                                    )
                                    Image(
                                        painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_delete)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .padding(paddingAll)
                                            .size(24.dp)
                                            .clickable(onClickLabel = stringResource(R.string.Delete)) {
                                                // Here `it` is the file from the enclosing forEach,
                                                // since clickable's lambda takes no parameter. Only
                                                // that entry is passed to the station for removal.
                                                SupportStation.removeAttachedFile(file = it)
                                            }
                                    )
                                }
                            }
                            Spacer(
                                modifier = Modifier
                                    .height(space)
                            )
                        }
                    }

                    // Last lazy item, so the attach button and its hint always follow the current
                    // list of attachments.
                    item {

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                        ){
                            CcButton(
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                model = ButtonModel(
                                    type = ButtonType.BORDERED,
                                    text = stringResource(R.string.AttachFiles),
                                    textType = TextType.BLUE_14_500,
                                    padding = paddingNoAll,
                                    action = {

                                        SupportStation.attacheFile()

                                    }
                                )
                            )

                            Spacer(
                                modifier = Modifier.height(space)
                            )

                            Row(
                                modifier = Modifier
                                    .width(uiState.width)
                                    .align(Alignment.CenterHorizontally),
                                horizontalArrangement = Arrangement.Center
                            ){
                                CcText(
                                    text = stringResource(R.string.AttachFileDescription),
                                    type = TextType.MINOR_11_400
                                )
                            }
                        }
                    }

                }
            }

            // Called on the model inside apply after assignFrom, with 700 dp as the limit. The
            // form content reads its width from the same model's uiState.width.
            SetMaxWidth(
                maxWidth = 700.dp
            )
        }
    )

}

/**
 * Entry point that chooses the screen from the station status: IDLE shows the form, and every
 * other status shows the confirmation.
 */
@Composable
fun SupportScreen()
{
    val baseUiState by SupportStation.baseUiState.collectAsState()

    when(baseUiState.status)
    {
        StationStatus.IDLE -> SupportFormScreen()
        else -> SupportExitScreen()
    }
}
