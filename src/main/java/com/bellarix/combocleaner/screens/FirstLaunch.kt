/*
 * Drives a two-step first-launch flow from one top-level Compose state, firstLaunchScreenIndex.
 * FirstLaunch reads the index and shows either the intro screen or the thanks screen, and button
 * actions and the back handler change it, which recomposes to the other screen. Each screen builds
 * a BaseScreenUiState, passes it with a content lambda to a new BaseScreenModel through
 * assignFrom, calls SetMaxWidth(700.dp) and then hands the model to BaseScreen. Both screens read
 * the activity's orientation and switch to larger text types in landscape.
 */
package com.bellarix.combocleaner.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.textLink
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getStyle
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.WebClient

/**
 * Top-level snapshot state, not remembered inside a composable, so it keeps its value across
 * recompositions and screen switches for as long as the process lives; any composable reading it
 * recomposes when it changes.
 */
var firstLaunchScreenIndex by mutableIntStateOf(0)

@Composable
fun FirstLaunch() {

    // Index 0 is the intro and 1 is the thanks screen: Get Started moves 0 to 1, and back or the
    // top-bar back action on the thanks screen moves 1 to 0; any other value renders only an empty
    // text.
    when(firstLaunchScreenIndex) {
        0 -> {
            FirstLaunchIntroScreen()
        }
        1 -> {
            FirstLaunchThanksScreen()
        }
        else -> {
            CcText(text = "", type = TextType.DESCRIPTION_13_400)
        }
    }

}

@Composable
fun FirstLaunchIntroScreen() {

    // Collected as Compose state so an orientation change recomposes the screen and the text sizes
    // below update.
    val mActivityState by MainActivity.mainActivityUiState.collectAsState()

    // The bottom bar's button increments the shared index, so from the intro (0) it becomes 1 and
    // FirstLaunch swaps in the thanks screen.
    val uiState = BaseScreenUiState(
        false,
        bottomBar = true,
        bottomBarButtonText = stringResource(id = R.string.GetStarted),
        bottomBarButtonAction = { firstLaunchScreenIndex += 1 }
    )

    // A new model is built on every recomposition of this function; the content lambda and
    // SetMaxWidth are applied to it before BaseScreen receives it.
    val baseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(uiState) {
            // Shadows the outer uiState with the model's own state, from which the column takes
            // its width.
            val uiState by baseScreenModel.uiState.collectAsState()

            Column(
                modifier = Modifier
                    .width(uiState.width)
                    .padding(paddingAll)
            ) {

                // Logo
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_combo_cleaner)),
                    contentDescription = null,
                    modifier = Modifier
                        .size(180.dp)
                        .align(Alignment.CenterHorizontally)
                )
                Spacer(modifier = Modifier.weight(0.3f))

                // App name text logo
                Image(
                    painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_text)),
                    contentDescription = null,
                    modifier = Modifier
                        .size(300.dp, 50.dp)
                        .align(Alignment.CenterHorizontally)
                )
                Spacer(modifier = Modifier.weight(2f))

                // First time intro
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    // Landscape uses the 15-size description style, otherwise the 13-size one; the
                    // agreement text below picks the same pair so both blocks match.
                    var textType = TextType.DESCRIPTION_13_400
                    if (mActivityState.orientation == CcOrientation.LANDSCAPE) {
                        textType = TextType.DESCRIPTION_15_400
                    }
                    CcText(
                        text = stringResource(id = R.string.FirstTimeScreenIntroDescription),
                        type = textType,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    Spacer(modifier = Modifier.weight(0.3f))
                    // Builds the sentence as plain text, the first link text tagged "agreement", a
                    // connector, then the second link text tagged "privacy"; each tag carries its
                    // link as the annotation item read by the click handler.
                    val annotatedString: AnnotatedString = buildAnnotatedString {

                        append(stringResource(id = R.string.AgreementSentance01))

                        // We attach this *URL* annotation to the following content
                        // until `pop()` is called
                        pushStringAnnotation(
                            tag = "agreement",
                            annotation = "https://www.product.example/eula/"
                        )
                        // Colours only the link text; withStyle closes its style span itself,
                        // while the annotation needs the explicit pop below.
                        withStyle(
                            style = SpanStyle(color = MaterialTheme.colors.textLink)
                        ) {
                            append(stringResource(id = R.string.AgreementSentance02link01Text))
                        }
                        // Closes the "agreement" annotation so the connector text after it carries
                        // no link; without it, clicks on that text would also open the agreement
                        // link.
                        pop()

                        append(stringResource(id = R.string.AgreementSentance03AND))

                        // We attach this *URL* annotation to the following content
                        // until `pop()` is called
                        pushStringAnnotation(
                            tag = "privacy",
                            annotation = "https://www.product.example/privacy-policy/"
                        )
                        withStyle(
                            style = SpanStyle(color = MaterialTheme.colors.textLink)
                        ) {
                            append(stringResource(id = R.string.AgreementSentance04Link02Text))
                        }
                        // Closes the "privacy" annotation so it covers only the second link text.
                        pop()
                    }
                    // ClickableText takes a TextStyle rather than a TextType, so the chosen type
                    // is turned into its style with getStyle.
                    val mergedStyle = (
                        if (mActivityState.orientation == CcOrientation.LANDSCAPE) TextType.DESCRIPTION_15_400
                        else TextType.DESCRIPTION_13_400
                    ).getStyle()
                    // The click handler receives the character offset and looks up each tag over
                    // the range from that offset to the same offset; since the two tagged ranges
                    // do not overlap, at most one link opens, and clicks on untagged text open
                    // nothing.
                    @Suppress("DEPRECATION")
                    ClickableText(
                        text = annotatedString,
                        style = mergedStyle,
                        onClick = {

                            // Only annotations with the given tag that contain
                            // the clicked position are returned
                            annotatedString
                                .getStringAnnotations(
                                    tag = "agreement",
                                    start = it,
                                    end = it,
                                )
                                .firstOrNull()?.let { annotation ->
                                    WebClient.openUrlInBrowser(annotation.item)
                                }

                            annotatedString
                                .getStringAnnotations(
                                    tag = "privacy",
                                    start = it,
                                    end = it,
                                )
                                .firstOrNull()?.let { annotation ->
                                    WebClient.openUrlInBrowser(annotation.item)
                                }
                            }
                    )
                }
                // Last weighted gap below the intro text block, matching the 0.3 gap above the app
                // name.
                Spacer(modifier = Modifier.weight(0.3f))
            }

        }
    baseScreenModel.SetMaxWidth(700.dp)

    // Configuring screen with the model
    BaseScreen(baseScreenModel)

}

@Composable
fun FirstLaunchThanksScreen() {

    val mActivityState by MainActivity.mainActivityUiState.collectAsState()

    // System back returns to the intro by decrementing the index from 1 to 0, the same as the
    // top-bar back action.
    BackHandler(enabled = true) {
        firstLaunchScreenIndex -= 1
    }

    // Separate remembered flags for the two buttons so each acts at most once; they reset only
    // when this screen leaves the composition and is shown again.
    var backPressed by remember { mutableStateOf(false) }
    var backPressed0 by remember { mutableStateOf(false) }

    val uiState = BaseScreenUiState(
        false,
        topBarBackAction = { firstLaunchScreenIndex -= 1 },
        bottomBar = true,
        bottomBarButtonText = stringResource(id = R.string.UpgradeNow),
        bottomBarButtonAction = {
            // Guards against handling repeated clicks
            if (!backPressed) {
                // Set before navigating so further taps on the upgrade button are ignored while
                // navigation is under way.
                backPressed = true
                // If DemoApp.activity is null, navigation is skipped, but openBuyScreen still
                // runs.
                DemoApp.activity?.navigateBack(Screen.Dashboard.route)
                // Runs after the request to go back to the dashboard route, so the buy screen
                // opens from the dashboard rather than from this flow.
                openBuyScreen()
            }
        }
    )

    val baseScreenModel = BaseScreenModel()

    // Configuring screen with the model
    baseScreenModel.assignFrom(uiState) {
            val uiState by baseScreenModel.uiState.collectAsState()

            Column(
                modifier = Modifier
                    .width(uiState.width)
                    .padding(paddingNoBottom)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {

                // Weighted spacers share the spare height 1 : 0.5 : 0.5 : 3 around the title,
                // description and image.
                Spacer(modifier = Modifier.weight(1f))
                // Landscape raises the title from the 24-size to the 32-size primary style.
                var textType = TextType.PRIMARY_24_400
                if (mActivityState.orientation == CcOrientation.LANDSCAPE) {
                    textType = TextType.PRIMARY_32_400
                }
                CcText(
                    text = stringResource(id = R.string.ThankYouForInstalling),
                    type = textType,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )

                Spacer(modifier = Modifier.weight(0.5f))
                // The same variable is reused for the description, switching between the 13-size
                // and 15-size styles.
                textType = TextType.DESCRIPTION_13_400
                if (mActivityState.orientation == CcOrientation.LANDSCAPE) {
                    textType = TextType.DESCRIPTION_15_400
                }
                CcText(
                    text = stringResource(id = R.string.FirstLaunchThanksScreenDescription),
                    type = textType,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )

                Spacer(modifier = Modifier.weight(0.5f))
                Image(
                    painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_nany_droid)),
                    contentDescription = null,
                    modifier = Modifier
                        .size(300.dp)
                        .align(Alignment.CenterHorizontally)
                )

                // Keeps at least 15dp between the image and the button even when the weighted
                // spacer below gets no height.
                Spacer(modifier = Modifier.heightIn(min = 15.dp))

                Spacer(modifier = Modifier.weight(3f))


                // Continue Free returns to the dashboard route without opening the buy screen.
                CcButton(
                    model = ButtonModel(
                        ButtonType.BORDERED,
                        stringResource(id = R.string.ContinueFree),
                        TextType.BLUE_16_500,
                        paddingNoAll,
                        action = {
                            // Guards against handling repeated clicks
                            if (!backPressed0) {
                                // Uses its own flag, so a tap on the upgrade button does not block
                                // this button, and the reverse holds as well.
                                backPressed0 = true
                                DemoApp.activity?.navigateBack(Screen.Dashboard.route)
                            }
                        }
                    )
                )
            }


        }
    // Called after assignFrom, in the same order as on the intro screen, before the model reaches
    // BaseScreen.
    baseScreenModel.SetMaxWidth(700.dp)

    BaseScreen(baseScreenModel)

}
