/*
 * Builds the settings screen in Compose by handing a content block to a BaseScreenModel and
 * rendering it with BaseScreen. The block stacks rows for language, notifications, system apps,
 * two image sensitivity sliders, the old-image age slider, the theme and the license actions. Each
 * row collects SettingsStation.settingsUiState, so a change pushed to the station recomposes that
 * row. The slider callbacks write each new value to the station and then to SharedPreferences. Two
 * file-level text sizes are shared by all labels and values, and checkLabelValueFonts lowers the
 * value size so it is never larger than the label size.
 */
package com.bellarix.combocleaner.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.Language
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.ThemeType
import com.bellarix.combocleaner.extensions.toPhotosAgeString
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.paddingStart
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.progress
import com.bellarix.combocleaner.progressBackground
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CCSwitch
import com.bellarix.combocleaner.screens.primitives.CcRadioButton
import com.bellarix.combocleaner.screens.primitives.CcSlider
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.ComboStation
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit

/**
 * One label size is shared by every row on this screen, so a row that shrinks its text shrinks all
 * labels. Only the text size setters write it, through the textSizeChanged callbacks.
 */
var textSizeSettingsLabel: TextUnit? by mutableStateOf(nullableTextUnit)
/**
 * Size shared by every value column, read by ValueText; checkLabelValueFonts copies the label size
 * into it whenever it is null or larger than the label size.
 */
var textSizeSettingsValue: TextUnit? by mutableStateOf(nullableTextUnit)
/**
 * Minimum height in dp, applied through heightIn to each clickable row and returned by
 * getRowHeight.
 */
private val rowHeight: Float = 48f
@Composable
fun Settings()
{
    // Remembered flag so that repeated back presses or taps on either bar button call navigateBack
    // at most once; nothing here resets it to false.
    val backClicked = remember { mutableStateOf(false) }
    fun backClickedAction()
    {
        if(!backClicked.value) {
            backClicked.value = true
            DemoApp.activity?.navigateBack()
        }
    }
    // The system back gesture goes through the same guarded action as the top-bar and bottom-bar
    // buttons, but is launched through Run.launch.
    BackHandler(enabled = true) { Run.launch { backClickedAction() } }
    val screenModel = BaseScreenModel()
    // assignFrom takes the bar settings plus the trailing lambda below as the screen body; both
    // bar actions are references to the guarded backClickedAction.
    screenModel.assignFrom(BaseScreenUiState(
        topBar = true,
        topText = stringResource(R.string.SettingsTopText),
        bottomBarButtonText = stringResource(R.string.BackToDashBoard),
        bottomBarButtonAction = ::backClickedAction,
        topBarBackAction = ::backClickedAction,))
    {
        // The inner column takes its width from this model state; SetMaxWidth(700.dp) is called on
        // the same model after assignFrom.
        val baseScreenUiState = screenModel.uiState.collectAsState()
        // Only the premium flag is read from the activity state, to decide whether the Unsubscribe
        // row is shown.
        val mainActivityUiState = MainActivity.mainActivityUiState.collectAsState()
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingNoAll)
            .verticalScroll(rememberScrollState())) {
            Column(modifier = Modifier
                .width(baseScreenUiState.value.width)
                .align(Alignment.CenterHorizontally)) {

                // Language.
                LanguageRow()

                // Notifications on/off.
                NotificationsOnOff()

                // Show system apps in booster/uninstaller.
                ShowSystemApps()

                // Brightness of images
                BrightnessImagesSensitivity()

                // Blurring of images
                BlurredImagesSensitivity()

                // Age of old images
                OldImagesAge()

                // Theme dark/light.
                ThemeRow()

                Spacer(Modifier.weight(1f))

                // Restore license code.
                CcText(
                    stringResource(R.string.RestoreLicense),
                    type = TextType.BLUE_14_400,
                    maxLines = 6,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = rowHeight.dp)
                        .clickable(onClickLabel = stringResource(R.string.RestoreLicense), onClick = SettingsActionWrapper(RestorePurchasesAction))
                        .padding(horizontal = paddingSlimVal, vertical = paddingVerticalVal)
                )

                // The restore and enter-license rows are always present; only the Unsubscribe row
                // between them depends on premium.
                if (mainActivityUiState.value.premium) {
                    // Unsubscribe.
                    CcText(
                        stringResource(R.string.Unsubscribe),
                        type = TextType.BLUE_14_400,
                        maxLines = 6,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = rowHeight.dp)
                            .clickable(onClickLabel = stringResource(R.string.Unsubscribe), onClick = SettingsActionWrapper(UnsubscribeAction))
                            .padding(horizontal = paddingSlimVal, vertical = paddingVerticalVal)
                    )
                }
                // Enter license code.
                CcText(
                    stringResource(R.string.EnterLicenseKey),
                    type = TextType.BLUE_14_400,
                    maxLines = 6,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = rowHeight.dp)
                        .clickable(onClickLabel = stringResource(R.string.EnterLicenseKey), onClick = SettingsActionWrapper(ShowLicenseAlertAction))
                        .padding(horizontal = paddingSlimVal, vertical = paddingVerticalVal)
                )
            }
        }
    }
    screenModel.SetMaxWidth(700.dp)
    BaseScreen(screenModel)
}

@Composable
fun LanguageRow() {
    // Remembered across recompositions and also handed to LanguageChoiceAction along with each
    // language.
    val expanded = remember{ mutableStateOf(false) }
    val uiState = SettingsStation.settingsUiState.collectAsState()
    // While a station is busy the language cannot be changed.
    val modifier = if(!ComboStation.isAtLeastOneStationBusy()){
        Modifier
            .clickable(onClickLabel = stringResource(R.string.SelectLanguage)) { expanded.value = true }
            .padding(paddingNoAll)
            .fillMaxWidth()
            .heightIn(min = rowHeight.dp) }
    else{
        // The disabled branch drops the clickable modifier and draws at 30% opacity, but keeps the
        // same width and minimum height so the layout does not jump.
        Modifier
            .padding(paddingNoAll)
            .fillMaxWidth()
            .alpha(0.3f)
            .heightIn(min = rowHeight.dp) }

    Row(
        modifier = modifier) {
        // Weights 10 and 5 split the row so the label column gets 10/15, two thirds of the width,
        // and the value column one third.
        Column(
            modifier = Modifier
                .padding(paddingAll)
                .weight(10f)
                .fillMaxWidth())
        {
            LabelText(text = stringResource(id = R.string.Language))
        }

        Column(
            modifier = Modifier
                .padding(paddingAll)
                .weight(5f)
                .fillMaxWidth())
            {
            // The stored language value may be null and is mapped through Language.fromInt before
            // the resource lookup; when the map has no entry, the value text falls back to
            // R.string.System.
            val languageResId = Language.getTextMap()[Language.fromInt(uiState.value.language?.value)]
            ValueText(text = stringResource(id = languageResId ?: R.string.System))

            // Dropdown menu.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }) {
                // One menu item per Language constant, in declaration order.
                Language.values().forEach { language ->
                    // The choice is stored and applied to the app locales, then the dropdown closes.
                    DropdownMenuItem(onClick = LanguageChoiceAction(language, expanded),
                        content = LanguageItemText(language))
                }
            }
        }
    }
}

@Composable
private fun NotificationsOnOff()
{
    val uiState = SettingsStation.settingsUiState.collectAsState()
    // Local wrapper that forwards the new boolean to NotificationsOnOffChange.
    fun onOnOffChange(newValue: Boolean)
    {
        NotificationsOnOffChange(newValue)
    }

    // The accessibility click label names the action a click performs, so while notifications are
    // on it says turn off.
    val text = if (uiState.value.notificationsOnOff){
        stringResource(id = R.string.TurnOffComboCleanerNotifications)}
    else{
        stringResource(id = R.string.TurnOnComboCleanerNotifications)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = rowHeight.dp)
            .padding(paddingNoAll)
            .clickable(onClickLabel = text) {
                // Permission is requested only when switching on; the toggle below runs right
                // after the request, whatever its outcome.
                if (!uiState.value.notificationsOnOff)
                {
                    NotificationsUtil.requestNotificationPermissionFromSettings()
                }
                onOnOffChange(!uiState.value.notificationsOnOff)
            },
        verticalAlignment = Alignment.CenterVertically) {

        CcText(
            stringResource(R.string.NotificationsOnOff),
            type = TextType.SECONDARY_13_400,
            modifier = Modifier
                .weight(10f)
                .padding(paddingStart),
            maxLines = 5,
            textSize = textSizeSettingsLabel,
            textSizeChanged = NotificationsTextSizeSetter)
        // With weights 10, 1 and 2 the label gets 10/13 of the row, the gap 1/13 and the switch
        // 2/13.
        Spacer(Modifier.weight(1f))

        // The second argument is null, and the toggle is handled by the row's clickable, so the
        // whole row is the touch target.
        CCSwitch(isOn = uiState.value.notificationsOnOff,
            null,
            Modifier
                .weight(2f)
                .padding(end = paddingHorizontalVal))
    }
}

@Composable
private fun ShowSystemApps()
{
    val uiState = SettingsStation.settingsUiState.collectAsState()
    fun onOnOffChange(newValue: Boolean)
    {
        ShowSystemAppsChange(newValue)
    }

    // As with notifications, the click label describes the next action: Hide while system apps are
    // shown, Show otherwise.
    val text = if(uiState.value.showSystemApps){stringResource(R.string.HideSystemApplications)}else{stringResource(R.string.ShowSystemApplications)}
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = rowHeight.dp)
            .padding(paddingNoAll)
            .clickable(onClickLabel = text) { onOnOffChange(!uiState.value.showSystemApps) },
        verticalAlignment = Alignment.CenterVertically) {
        CcText(
            stringResource(R.string.ShowSystemAppsInBoosterUninstaller),
            type = TextType.SECONDARY_13_400,
            modifier = Modifier
                .weight(10f)
                .padding(paddingStart),
            maxLines = 5,
            textSize = textSizeSettingsLabel,
            textSizeChanged = SystemAppsTextSizeSetter)
        Spacer(Modifier.weight(1f))
        CCSwitch(isOn = uiState.value.showSystemApps,
            null,
            Modifier
                .weight(2f)
                .padding(end = paddingHorizontalVal))
    }
}

/**
 * Passes the shared label size and LabelTextSizeSetter to CcText and cuts long labels with an
 * ellipsis after five lines.
 */
@Composable
fun LabelText(text: String){
    CcText(
        text,
        maxLines = 5,
        overflow = TextOverflow.Ellipsis,
        type = TextType.SECONDARY_13_400,
        modifier = Modifier
            .padding(paddingNoAll)
            .fillMaxWidth(),
        textSize = textSizeSettingsLabel,
        textSizeChanged = LabelTextSizeSetter,
        )
}
/**
 * Unlike LabelText, allows six lines and clips instead of adding an ellipsis, using the shared
 * value size and its own setter.
 */
@Composable
fun ValueText(text: String){
    CcText(text = text,
        maxLines = 6,
        overflow = TextOverflow.Clip,
        type = TextType.SECONDARY_13_400,
        modifier = Modifier
            .padding(paddingNoAll)
            .fillMaxWidth(),
        textSize = textSizeSettingsValue,
        textSizeChanged = ValueTextSizeSetter,)
}

@Composable
fun SettingTextRow(label: String, value: String) {
    // Label and value are read out as one element.
    Row(modifier = Modifier
        .semantics(mergeDescendants = true, properties = SettingTextSemanticsBlock)
        .padding(paddingNoBottom)
        .fillMaxWidth()){

        // Same 10 to 5 weight split as LanguageRow, so labels and values line up across rows.
        Column(modifier = Modifier
            .padding(paddingNoAll)
            .weight(10f)
            .fillMaxWidth()){
            LabelText(label)
        }
        Column(modifier = Modifier
            .padding(paddingNoAll)
            .weight(5f)
            .fillMaxWidth()){
            ValueText(value)
        }
    }
}

/**
 * onChange receives the raw Float from the slider, and each caller converts it to its own unit.
 */
@Composable
fun SliderSetting(label: String,
                  valueText: String,
                  value: Float,
                  range: ClosedFloatingPointRange<Float>,
                  onChange: (Float) -> Unit)
{
    // The label and value text row is drawn above the slider, and the slider carries the label as
    // its content description.
    SettingTextRow(label, valueText)
    CcSlider(
        value = value,
        onValueChange = { onChange(it) },
        modifier = Modifier
            .padding(paddingNoVertical)
            .semantics { contentDescription = label },
        valueRange = range,
        colors = SliderDefaults.colors(
            thumbColor = MaterialTheme.colors.progress,
            activeTrackColor = MaterialTheme.colors.progress,
            inactiveTrackColor = MaterialTheme.colors.progressBackground))
}

@Composable
fun OldImagesAge(){
    val uiState = SettingsStation.settingsUiState.collectAsState()
    val label = stringResource(R.string.OldPhotosAge)
    val valueText = uiState.value.oldPhotosAge.toPhotosAgeString()
    // Slider position is the age in whole days, so 30 days becomes 30f; toLong(DurationUnit.DAYS)
    // drops any fraction of a day.
    val value = uiState.value.oldPhotosAge.toLong(DurationUnit.DAYS).toFloat()

    // The callback truncates the Float toward zero, so 29.8f becomes 29 days, and stores the
    // absolute value of that same duration in preferences.
    SliderSetting(
        label = label,
        valueText = valueText,
        value = value,
        range = Constants.oldImagesRange,
        onChange = { newValue: Float ->
            SettingsStation.changeOldPhotosAge(newValue.toLong().days)
            SharedPreferences.oldPhotosAge = newValue.toLong().days.absoluteValue
        })
}


@Composable
private fun BrightnessImagesSensitivity()
{
    val uiState = SettingsStation.settingsUiState.collectAsState()

    // The slider runs from -45 to 45; the display text is the string resource the station picks
    // for the current sensitivity, not the number itself.
    SliderSetting(
        label = stringResource(R.string.SettingsBrightness),
        valueText = stringResource(id = SettingsStation.getBrightnessPhotosSensitivityResId()),
        value = uiState.value.brightnessPhotosSensitivity.toFloat(),
        range = -45f..45f,
        onChange = { newValue: Float ->
            SettingsStation.changeBrightnessPhotosSensitivity(newValue.toDouble())
            SharedPreferences.brightnessPhotosSensitivity = newValue.toDouble()
        })
}

@Composable
private fun BlurredImagesSensitivity()
{
    val uiState = SettingsStation.settingsUiState.collectAsState()

    // Same -45 to 45 range and station-then-preferences write order as the brightness slider.
    SliderSetting(
        label = stringResource(R.string.SettingsBlurr),
        valueText = stringResource(id = SettingsStation.getBlurrinessPhotosSensitivityResId()),
        value = uiState.value.blurrinessPhotosSensitivity.toFloat(),
        range = -45f..45f,
        onChange = { newValue: Float ->
            SettingsStation.changeBlurrinessPhotosSensitivity(newValue.toDouble())
            SharedPreferences.blurrinessPhotosSensitivity = newValue.toDouble()
        })
}

@Composable
private fun ThemeRow(){

    val uiState = SettingsStation.settingsUiState.collectAsState()
    // The header shows the current theme name, and each radio row below compares the stored theme
    // with one ThemeType, so at most one row is selected.
    SettingTextRow(
        stringResource(R.string.Theme),
        stringResource(SettingsStation.getThemeResId()))
    RadioRow(stringResource(R.string.Dark), uiState.value.theme == ThemeType.DARK, ThemeDarkAction)
    RadioRow(stringResource(R.string.Light), uiState.value.theme == ThemeType.LIGHT, ThemeLightAction)
    RadioRow(stringResource(R.string.UseSystemSettings), uiState.value.theme == ThemeType.SYSTEM, ThemeSystemAction)
}

@Composable
fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit){
    // The whole row is clickable and the radio button's own onClick is null; the click label reads
    // Deactivate when the row is already selected and Activate otherwise.
    Row(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = rowHeight.dp)
        .clickable(
            onClickLabel = stringResource(if (selected) R.string.Deactivate else R.string.Activate),
            onClick = onClick),
        verticalAlignment = Alignment.CenterVertically)
    {
        // Reads the shared label size but passes no textSizeChanged, so these labels follow the
        // shared size without changing it.
        CcText(
            label,
            type = TextType.SECONDARY_13_400,
            modifier = Modifier.padding(paddingStart),
            maxLines = 5,
            textSize = textSizeSettingsLabel)
        Spacer(Modifier.weight(1f))
        CcRadioButton(
            selected = selected,
            onClick = null,
            modifier = Modifier.padding(end = paddingHorizontalVal),
        )
    }
}

/**
 * Only the numeric parts of the sizes are compared, not their units. For a 14 label and a 16
 * value, the value becomes 14; for a 14 label and a 12 value, nothing changes; a null label leaves
 * the value size as it is.
 */
fun checkLabelValueFonts(){
    val labelTextSize = textSizeSettingsLabel
    val labelValue = labelTextSize?.value
    if(labelValue != null) {
        val valueTextSize = textSizeSettingsValue

        // A missing value size takes the label size, so values start no larger than labels.
        if (valueTextSize == null) {
            textSizeSettingsValue = textSizeSettingsLabel
        }
        else {
            val valValue = valueTextSize.value
            if (labelValue < valValue) {
                textSizeSettingsValue = textSizeSettingsLabel
            }
        }
    }
}

/**
 * Exposes the private minimum row height as a plain Float.
 */
fun getRowHeight(): Float {return rowHeight}
