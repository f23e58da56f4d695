/*
 * Renders the purchase flow as four Compose screens: a special-offer page, a plan list, a
 * thank-you page and a no-internet page. BuyScreen picks one on each recomposition from
 * connectivity and the top-level buyScreenIndex. The screens move between each other only by
 * writing buyScreenIndex or by asking DemoApp.activity to navigate back. Each screen builds a
 * fresh BaseScreenModel or ExitScreenModel, fills it through assignFrom and hands it to BaseScreen
 * or ExitScreen. Billing.billingUiState supplies the offers, trial status, purchase progress and
 * the countdown drawn by TimeLeft, whose font size lives in textSizeTimeLeftBox.
 */
package com.bellarix.combocleaner.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.borderedButtonBorder
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getStyle
import com.bellarix.combocleaner.fontScale
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.paddingSlimVertical
import com.bellarix.combocleaner.paddingTop
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.base.ExitScreen
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.textLink
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import kotlin.math.abs

/**
 * Top-level snapshot state that selects the page: 0 is the special offer, 1 is the plan list, and
 * any other value is the thank-you page. Because it lives outside any composable, its value
 * outlasts BuyScreen leaving composition, and any write to it recomposes BuyScreen.
 */
var buyScreenIndex by mutableIntStateOf(0)

// Shared font size of the countdown boxes
var textSizeTimeLeftBox: TextUnit? by mutableStateOf(nullableTextUnit)

/**
 * Chooses the page to show, and redirects index 0 to the plan list when no special offer exists.
 */
@Composable
fun BuyScreen() {
    // Collecting this state recomposes BuyScreen when connectivity changes. Losing the connection
    // swaps in the no-internet page but leaves buyScreenIndex untouched, so the same page comes
    // back when the connection returns.
    val deviceInfoUiState by DeviceInfo.deviceInfoUiState.collectAsState()
    if (!deviceInfoUiState.internetAvailable) {
        NoInternetConnectionScreen()
    } else {
        // Page 0 needs a special offer. Without one, the index is moved to 1 during composition.
        // The write happens before the when below, so this same pass already shows the plan list.
        if (!Billing.isSpecialOfferAvailable() && buyScreenIndex == 0) {
            buyScreenIndex = 1
        }
        // The else branch catches every value other than 0 and 1, so for example 2, or any larger
        // index, lands on the thank-you page.
        when (buyScreenIndex) {
            0 -> GetPremiumScreen()
            1 -> ChoosePlanScreen()
            else -> ThanksForSubscribeScreen()
        }
    }
}

@Composable
fun ChoosePlanScreen() {
    // The State object is kept as well as its delegated value because ChoosePlanPurchaseAction and
    // OfferPlanContent receive the State itself. The reads in this function go through
    // billingUiState.
    val billingState = Billing.billingUiState.collectAsState()
    val billingUiState by billingState
    // A new model is built on every recomposition, and clear() runs on it before assignFrom fills
    // it.
    val model = BaseScreenModel()
    model.clear()
    // Remembered across recompositions so that repeated back presses call navigateBack only once.
    // It resets when ChoosePlanScreen leaves composition.
    var backActionClicked by remember { mutableStateOf(false) }
    // Back leaves the flow only when the plan list is the first page, that is, when there is no
    // special offer and the index is 1. Otherwise it decrements the index, for example from 1 to
    // 0, which returns to the special offer.
    val backAction = {
        if (!Billing.isSpecialOfferAvailable() && buyScreenIndex == 1) {
            if (!backActionClicked) {
                backActionClicked = true
                DemoApp.activity?.navigateBack()
            }
        } else {
            buyScreenIndex--
        }
    }
    // System back runs the same logic as the top-bar arrow, so both leave or step back in the same
    // way.
    BackHandler { backAction() }
    val title = stringResource(id = R.string.ChoosePlan)
    val bottomBar: @Composable () -> Unit =
        {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(paddingNoVertical)
            ) {
                // The button is disabled while billingUiState.purchasing is true, which stops a
                // second purchase from starting while one is pending.
                CcButton(
                    model = ButtonModel(
                        type = ButtonType.FILLED,
                        text = stringResource(id = R.string.Continue),
                        textType = TextType.WHITE_16_500,
                        enabled = !billingUiState.purchasing,
                        padding = paddingSlimVertical,
                        action = ChoosePlanPurchaseAction(billingState)
                    )
                )
                // The trial note appears only while trialUsed is false, which matches the trial
                // and expired string choice further down.
                if (!billingUiState.trialUsed) {
                    CcText(
                        text = stringResource(id = R.string.BuyScreenBottomDescription),
                        type = TextType.SECONDARY_12_400,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(bottom = paddingSlimVal),
                        maxLines = 2,
                    )
                }
            }
        }
    model.assignFrom(
        BaseScreenUiState(
            topBar = true,
            topText = title,
            topBarBackAction = { backAction() },
            bottomBarContent = bottomBar
        )
    ) {
        val localUiState by model.uiState.collectAsState()
        Column(
            modifier = Modifier
                .width(localUiState.width)
                .padding(paddingNoVertical)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Draws one card per entry in billingUiState.offers, in list order. An empty list
            // draws no cards, but the info text and the feature list still render.
            for (savedOffer in billingUiState.offers) {
                val subOffers = savedOffer.pricingPhases.pricingPhaseList
                // first() throws NoSuchElementException on an empty list, so each offer needs at
                // least one pricing phase. The card shows this first phase.
                val savedOfferPricingPhase = subOffers.first()
                Spacer(modifier = Modifier.height(12.dp))
                // The highlight needs both a matching token and a fontScale of at least 1. At a
                // fontScale of 0.85, no card gets the coloured border, even the selected one.
                val selected =
                    billingUiState.selectedOfferToken == savedOffer.offerToken &&
                            fontScale >= 1
                // A tap goes to OfferSelectionAction for this offer. The 1 dp border takes the
                // borderedButtonBorder colour only when the card is selected and is transparent
                // otherwise.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClickLabel = stringResource(id = R.string.SelectOffer), onClick = OfferSelectionAction(savedOffer))
                        .border(
                            1.dp,
                            if (selected) MaterialTheme.colors.borderedButtonBorder else Color.Transparent,
                            RoundedCornerShape(4.dp)
                        ),
                    elevation = 8.dp
                ) {
                    OfferPlanContent(savedOfferPricingPhase, savedOffer, billingState)
                }
            }

            val selectedOffer = billingUiState.selectedOffer
            // The last pricing phase gives the period and price that the info line quotes. It is
            // null when no offer is selected, and then only the subscriptions-link sentence is
            // built.
            val lastPricingPhase = selectedOffer?.pricingPhases?.pricingPhaseList?.lastOrNull()
            val text = buildAnnotatedString {
                if (lastPricingPhase != null) {
                    // The string comes from the ISO 8601 billing period and trialUsed, giving six
                    // combinations. For example, P3M with trialUsed false gives
                    // SelectedOfferInfoTrialTextP3M, and P1Y with trialUsed true gives
                    // SelectedOfferInfoTrialExpiredTextP1Y.
                    val resId =
                        if (lastPricingPhase.billingPeriod == "P1Y"
                            && !billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialTextP1Y
                        else if (lastPricingPhase.billingPeriod == "P3M"
                            && !billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialTextP3M
                        else if (lastPricingPhase.billingPeriod == "P1M"
                            && !billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialTextP1M
                        else if (lastPricingPhase.billingPeriod == "P1Y"
                            && billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialExpiredTextP1Y
                        else if (lastPricingPhase.billingPeriod == "P3M"
                            && billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialExpiredTextP3M
                        else if (lastPricingPhase.billingPeriod == "P1M"
                            && billingUiState.trialUsed
                        ) R.string.SelectedOfferInfoTrialExpiredTextP1M
                        else 0
                    // The formatted price is passed as the format argument with a leading space
                    // already attached.
                    append(
                        stringResource(id = resId, " ${lastPricingPhase.formattedPrice}")
                    )

                }
                append(
                    stringResource(
                        id = R.string.SelectedOfferInfoLinkText0
                    )
                )
                // The "link" annotation opened here carries the subscriptions page address and
                // covers only the text appended until pop() below.
                pushStringAnnotation(
                    "link",
                    "https://play.google.com/store/account/subscriptions"
                )
                // Only the LinkText1 part takes the link colour. withStyle pops its own style, so
                // pop() afterwards closes the annotation and not the style.
                withStyle(
                    style = SpanStyle(
                        color = MaterialTheme.colors.textLink
                    )
                ) {
                    append(stringResource(id = R.string.SelectedOfferInfoLinkText1))
                }
                pop()
            }

            // ChoosePlanLinkClickAction receives the same AnnotatedString, so the "link"
            // annotation pushed above is available to it.
            ClickableText(
                text = text,
                modifier = Modifier
                    .align(Alignment.Start)
                    .padding(paddingAll),
                style = TextType.SECONDARY_11_400.getStyle(),
                onClick = ChoosePlanLinkClickAction(text)
            )
            // This spacer and the one at the end carry equal weight, splitting any leftover height
            // around the feature list.
            Spacer(modifier = Modifier.weight(1f))
            // A header followed by five feature lines, all aligned to the start, each taken from
            // its own string resource.
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet),
                type = TextType.SECONDARY_16_500,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingHorizontal),
                maxLines = 2,
            )
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet01),
                type = TextType.SECONDARY_11_400,
                modifier = Modifier.align(Alignment.Start),
                align = TextAlign.Start
            )
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet02),
                type = TextType.SECONDARY_11_400,
                modifier = Modifier.align(Alignment.Start),
                align = TextAlign.Start
            )
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet03),
                type = TextType.SECONDARY_11_400,
                modifier = Modifier.align(Alignment.Start),
                align = TextAlign.Start
            )
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet04),
                type = TextType.SECONDARY_11_400,
                modifier = Modifier.align(Alignment.Start),
                align = TextAlign.Start
            )
            CcText(
                text = stringResource(R.string.PremiumFeaturesYouGet05),
                type = TextType.SECONDARY_11_400,
                modifier = Modifier.align(Alignment.Start),
                align = TextAlign.Start
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
    // Sets a maximum width of 700 dp on the model before BaseScreen draws it. The content reads
    // its width back from model.uiState.
    model.SetMaxWidth(700.dp)
    BaseScreen(model)
}

@Composable
fun GetPremiumScreen() {
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
    // The price-off value is a format argument for the title. The description below asks Billing
    // for it again.
    val rot = Billing.getSpecialOfferPriceOff()

    val model = BaseScreenModel()
    // The top-bar back action is an empty lambda, and this screen installs no BackHandler, so the
    // arrow here does nothing.
    model.assignFrom(
        BaseScreenUiState(
            topBar = true,
            topText = stringResource(id = R.string.BuySpecialOfferTopText),
            topBarBackAction = {},
            bottomBarContent = ComposableSingletonsScreens.BuyScreenKt.offerBottomBar
        )
    ) {
        val localUiState by model.uiState.collectAsState()
        Column(
            modifier = Modifier
                .padding(paddingNoVertical)
                .width(localUiState.width),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The weights in this column total 18: this image has 12, and six children have 1
            // each. The image therefore takes 12/18, two thirds, of the height left after the
            // unweighted children, and the fire icon takes 1/18.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_promotion_droid)),
                contentDescription = null,
                modifier = Modifier
                    .weight(12f)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            )
            // Landscape gets the 32-size title and every other orientation the 24-size one. Up to
            // two lines are allowed.
            CcText(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = stringResource(R.string.BuySpecialOfferTitle, rot),
                type = when (mainActivityUiState.orientation) {
                    CcOrientation.LANDSCAPE ->
                        TextType.PRIMARY_32_400

                    else -> TextType.PRIMARY_24_400
                },
                maxLines = 2,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The description is formatted with the base price, offer price and price off, in that
            // order. It is followed by the same annotated subscriptions link as on the plan list.
            val text = buildAnnotatedString {
                append(
                    stringResource(
                        R.string.OfferDescrption,
                        Billing.getSpecialOfferBasePrice(),
                        Billing.getSpecialOfferPrice(),
                        Billing.getSpecialOfferPriceOff()
                    )
                )
                append(
                    stringResource(
                        id = R.string.SelectedOfferInfoLinkText0
                    )
                )
                pushStringAnnotation(
                    "link",
                    "https://play.google.com/store/account/subscriptions"
                )
                withStyle(
                    style = SpanStyle(
                        color = MaterialTheme.colors.textLink
                    )
                ) {
                    append(stringResource(id = R.string.SelectedOfferInfoLinkText1))
                }
                pop()
            }

            // Text size follows orientation, 15 in landscape and 13 otherwise.
            // GetPremiumLinkClickAction receives the same annotated text, so the "link" annotation
            // is available to it.
            ClickableText(
                text = text,
                modifier = Modifier.align(Alignment.Start),
                style = when (mainActivityUiState.orientation) {
                    CcOrientation.LANDSCAPE ->
                        TextType.DESCRIPTION_15_400

                    else -> TextType.DESCRIPTION_13_400
                }.getStyle(),
                onClick = GetPremiumLinkClickAction(text)
            )
            CcText(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingTop),
                text = stringResource(R.string.BuySpecialOfferDescription),
                type = when (mainActivityUiState.orientation) {
                    CcOrientation.LANDSCAPE ->
                        TextType.DESCRIPTION_15_400

                    else -> TextType.DESCRIPTION_13_400
                },
                maxLines = 6,
            )
            Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_fire)),
                contentDescription = null,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            )
            Spacer(modifier = Modifier.weight(1f))
            CcText(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = stringResource(R.string.GrabOfferBeforeItEnds),
                type = TextType.PRIMARY_16_500,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Countdown to the end of the initial offer, read from Billing state inside TimeLeft.
            TimeLeft()
            Spacer(modifier = Modifier.weight(1f))
        }
    }
    // Same 700 dp width cap as the plan list, applied before BaseScreen renders the model.
    model.SetMaxWidth(700.dp)
    BaseScreen(model)
}

@Composable
fun NoInternetConnectionScreen() {
    // Remembered guard so that navigateBack runs at most once while this page stays in
    // composition.
    var backActionScreenSpecificClicked by remember { mutableStateOf(false) }
    val backAction = {
        if (!backActionScreenSpecificClicked) {
            backActionScreenSpecificClicked = true
            DemoApp.activity?.navigateBack()
        }
    }

    val model = ExitScreenModel()
    // The bottom-bar button triggers the guarded back action. The null argument passes no content
    // lambda, so the layout comes from the ExitScreenUiState set next.
    model.assignFrom(
        BaseScreenUiState(
            topText = stringResource(R.string.NoInternetConnection),
            bottomBarButtonAction = backAction
        ),
        null
    )
    val icon = DrawableResolver.getDrawable(R.drawable.ic_no_internet)
    // The icon and first line repeat the no-internet message, and the second line is left blank.
    model.assignFrom(
        ExitScreenUiState(
            icon = icon,
            firstLineText = stringResource(R.string.NoInternetConnection),
            secondLineText = ""
        )
    )
    ExitScreen(model)
}

@Composable
fun ThanksForSubscribeScreen() {
    val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
    var backActionScreenSpecificClicked by remember { mutableStateOf(false) }
    val backAction = {
        if (!backActionScreenSpecificClicked) {
            backActionScreenSpecificClicked = true
            DemoApp.activity?.navigateBack()
        }
    }

    // Keyed on Unit, the permission request runs once each time the thank-you page enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        NotificationsUtil.requestNotificationPermission()
    }
    val model = ExitScreenModel()
    val icon = DrawableResolver.getDrawable(R.drawable.ic_check)
    // The icon and texts are stored in the model first. The content lambda below reads them back
    // from model.exitUiState.
    model.assignFrom(
        ExitScreenUiState(
            icon = icon,
            firstLineText = stringResource(R.string.ThankYou),
            secondLineText = stringResource(R.string.BuyExitScreenDescription)
        )
    )
    // The bottom-bar button leaves the flow through the guarded back action. Unlike the
    // no-internet page, this page supplies its own content lambda.
    model.assignFrom(
        BaseScreenUiState(
            topText = stringResource(R.string.Thanks),
            bottomBarButtonAction = backAction
        )
    ){
        // The icon and texts arrive through the model's exitUiState rather than from local values,
        // so they match what the earlier assignFrom stored.
        val localModel by model.exitUiState.collectAsState()
        Row {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(paddingAll)
            ) {
                // This spacer and the one at the bottom share the leftover height equally,
                // centring the icon and text vertically.
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(localModel.icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .align(Alignment.CenterHorizontally)
                )
                Spacer(modifier = Modifier.height(paddingVerticalVal))
                // Landscape gets the 32-size heading and other orientations the 24-size one. The
                // second line below is capped at four lines.
                CcText(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    text = localModel.firstLineText,
                    type = when (mainActivityUiState.orientation) {
                        CcOrientation.LANDSCAPE ->
                            TextType.PRIMARY_32_400
                        else -> TextType.PRIMARY_24_400
                    },
                )
                CcText(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    text = localModel.secondLineText,
                    type = TextType.SECONDARY_17_400,
                    maxLines = 4,
                )
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
    ExitScreen(model)
}

@Composable
private fun TimeLeft() {
    // Collecting billingUiState recomposes the countdown whenever timeLeftForInitialOffer changes.
    val localBillingUiState by Billing.billingUiState.collectAsState()
    val timeLeft = localBillingUiState.timeLeftForInitialOffer

    // Components as Duration.toComponents gives them: infinite durations yield 0
    val nDays = timeLeft.inWholeDays
    // Kotlin's % keeps the sign of the dividend, so a negative duration gives negative components.
    // For -90 s, the minutes are -1 and the seconds -30.
    val nHours = if (timeLeft.isInfinite()) 0 else (timeLeft.inWholeHours % 24).toInt()
    val nMinutes = if (timeLeft.isInfinite()) 0 else (timeLeft.inWholeMinutes % 60).toInt()
    val nSeconds = if (timeLeft.isInfinite()) 0 else (timeLeft.inWholeSeconds % 60).toInt()
    // The layout drops the leading zero units. 90061 s gives "1:1:1:1", 3725 s gives "1:2:5", and
    // 75 s gives "1:15".
    val structureString = if (nDays > 0) {
        listOf(nDays.toString(), ":", nHours.toString(), ":", nMinutes.toString(), ":", nSeconds.toString())
    } else if (nHours > 0) {
        listOf(nHours.toString(), ":", nMinutes.toString(), ":", nSeconds.toString())
    } else if (nMinutes >= 0 && nSeconds >= 0) {
        listOf(nMinutes.toString(), ":", nSeconds.toString())
    } else {
        // Reached when a component is negative. For -90 s, the minutes -1 and seconds -30 become
        // "1:30" through abs.
        listOf(abs(nMinutes).toString(), ":", abs(nSeconds).toString())
    }

    Row(
        verticalAlignment = Alignment.CenterVertically) {
        // This spacer and the trailing one have equal weight, which centres the boxes in the row.
        Spacer(modifier = Modifier.weight(1f))
        // The list alternates numbers and separators. Even indices are numbers drawn in 48 dp
        // cards, and odd indices are the ":" separators between them.
        for (ind in structureString.indices) {
            val item = structureString[ind]
            if (ind % 2 == 0) {
                Card(
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterVertically)
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(modifier = Modifier.weight(1f))
                        // padStart makes one-digit values two characters wide, so "5" becomes
                        // "05". Longer values such as "123" pass through unchanged. The shared
                        // size in textSizeTimeLeftBox is passed in, and TimeLeftTextSizeAction
                        // handles size changes.
                        CcText(
                            text = item.padStart(2, '0'),
                            type = TextType.PRIMARY_24_700,
                            align = TextAlign.Center,
                            maxLines = 1,
                            textSize = textSizeTimeLeftBox,
                            textSizeChanged = TimeLeftTextSizeAction,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            } else {
                // Separators use the same textSizeTimeLeftBox as the digits, so the colons scale
                // together with the numbers.
                CcText(
                    modifier = Modifier.padding(horizontal = 4.dp),
                    text = item,
                    type = TextType.BUY_BTN_24_400,
                    textSize = textSizeTimeLeftBox
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Resets to the offer page and opens the buy screen through Run.launchOnMainThread. If no special
 * offer is available, BuyScreen then moves on to the plan list.
 */
fun openBuyScreen() {
    Run.launchOnMainThread(OpenBuyScreenAction)
}
