/*
 * Draws one subscription offer as a card. The top row holds the period label, an optional
 * free-trial note, the price per period and a selection circle. For best-value pricing phases, a
 * gradient banner with promo art sits below that row. Selection is shown by comparing this offer's
 * token with the token in billingUiState. The art is sized over two layout passes:
 * OfferRowHeightListener writes the banner height in dp into rowHeight, which then sets the image
 * height, and DroidVisibilityListener drops the image once it lays out under 100 px wide.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.android.billingclient.api.ProductDetails
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.BillingUiState
import com.bellarix.combocleaner.extensions.getPeriodString
import com.bellarix.combocleaner.extensions.getPeriodText
import com.bellarix.combocleaner.extensions.isBestValue
import com.bellarix.combocleaner.filledButtonBackgroundEnd
import com.bellarix.combocleaner.filledButtonBackgroundStart
import com.bellarix.combocleaner.fontScale
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingNoEnd
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver

@Composable
internal fun OfferPlanContent(
    pricingPhase: ProductDetails.PricingPhase,
    offer: ProductDetails.SubscriptionOfferDetails,
    billingUiState: State<BillingUiState>,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(paddingAll),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // This is true only when offerId is non-null and not blank, so a base plan with a
                // null offerId gets no trial text.
                val hasOffer = offer.offerId?.isNotBlank() == true
                CcText(
                    buildString {
                        append(pricingPhase.getPeriodString())
                        append(" ")
                        if (hasOffer) append(stringResource(R.string.With7DaysFreeTrial))
                    },
                    type = TextType.PRIMARY_16_600,
                    align = TextAlign.Start,
                )
                // The price, a slash and the lowercased period text are joined, for example
                // "4.99/month" if getPeriodText returns "Month".
                CcText(
                    buildString {
                        append(pricingPhase.formattedPrice)
                        append("/")
                        append(pricingPhase.getPeriodText().lowercase())
                    },
                    type = TextType.SECONDARY_13_400,
                    align = TextAlign.Start,
                )
            }
            // Above a font scale of 1.0 the selection circle is left out, which gives the weighted
            // text column the whole row width.
            if (fontScale <= 1.0F) {
                // Reading the state here makes the card recompose when the selected token changes,
                // so it switches between the checked and the empty circle.
                val isSelected = billingUiState.value.selectedOfferToken
                val resId = if (isSelected == offer.offerToken) R.drawable.ic_circle_ckecked else R.drawable.ic_circle
                Image(
                    painter = painterResource(DrawableResolver.getDrawable(resId)),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp).requiredSize(28.dp),
                    alignment = Alignment.Center,
                )
            }
        }
        // Pixels per dp, used to turn the measured row height back into dp.
        val density = with(LocalDensity.current) { 1.dp.toPx() }
        // The banner exists only for phases that isBestValue accepts, and its remembered state
        // lasts only while this branch stays composed.
        if (pricingPhase.isBestValue()) {
            // This starts at 0, so the art is zero dp tall until the first layout pass reports the
            // banner height.
            val rowHeight = remember { mutableIntStateOf(0) }
            // Only DroidVisibilityListener changes this, and only to false; once false, the image
            // leaves composition and stays hidden.
            val droidVisible = remember { mutableStateOf(true) }
            // The gradient runs from the start button color to the end button color. Keying the
            // remembered listener on density and rowHeight keeps one instance across
            // recompositions.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                MaterialTheme.colorScheme.filledButtonBackgroundStart,
                                MaterialTheme.colorScheme.filledButtonBackgroundEnd,
                            ),
                        ),
                    )
                    .onGloballyPositioned(remember(density, rowHeight) { OfferRowHeightListener(density, rowHeight) }),
            ) {
                Column(
                    Modifier.padding(paddingNoEnd),
                ) {
                    CcText(
                        stringResource(R.string.ComboCleanerPremium),
                        type = TextType.RED_BOX_16_500,
                        align = TextAlign.Start,
                        maxLines = 1,
                    )
                    // Both labels are capped at one line each, so long translations cannot grow
                    // the banner.
                    CcText(
                        stringResource(R.string.BestValue),
                        type = TextType.RED_BOX_13_400,
                        align = TextAlign.Start,
                        maxLines = 1,
                    )
                }
                // The image fills the width left after the label column and is drawn against the
                // end edge, so its measured width is that leftover space.
                if (droidVisible.value) {
                    // Its height follows rowHeight in dp, and it is pinned to the top of the row.
                    Image(
                        painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_promotion_droid_cropped)),
                        contentDescription = null,
                        alignment = Alignment.CenterEnd,
                        modifier = Modifier
                            .height(rowHeight.intValue.dp)
                            .fillMaxWidth()
                            .align(Alignment.Top)
                            .onGloballyPositioned(remember(droidVisible) { DroidVisibilityListener(droidVisible) }),
                    )
                }
            }
        }
    }
}
