/*
 * Draws the side menu as a vertically scrolling column: a title image, a text block chosen by the
 * premium flag, then one row for each entry in featureItems, in list order. Only the free variant
 * can show a buy button, and only on tall screens. Each feature row either calls openVpn, for
 * VpnStation items, or navigates to the item's screenRoute through DemoApp.activity. All rows
 * share one remembered label size, and only the installed apps row writes it.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.featureItems
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoHorizontal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.InstalledAppsStation
import com.bellarix.combocleaner.stations.VpnStation
import com.bellarix.combocleaner.utils.DrawableResolver

/**
 * The only state held here is the remembered textSize and the scroll state. Orientation affects
 * only the width, and premium only selects the header text block.
 */
@Composable
fun SideBarMenu(orientation: CcOrientation, premium: Boolean) {
    // Label size reported by the installed apps row, shared by all feature rows
    val textSize = remember { mutableStateOf<TextUnit?>(null) }
    // LANDSCAPE gives a 400 dp menu and every other orientation gives 300 dp. Vertical scrolling
    // keeps the lower rows reachable when the content is taller than the screen.
    Column (
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(if(orientation != CcOrientation.LANDSCAPE){ 300.dp} else { 400.dp})
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
    ){
        Column (horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(paddingNoAll)){
            // The id passed to painterResource is whatever DrawableResolver returns for
            // R.drawable.ic_title, not ic_title itself. The image is fixed at 24 dp tall.
            Image(
                painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_title)),
                contentDescription = null, //TODO - add content description,
                modifier = Modifier
                    .padding(
                        horizontal = paddingHorizontalVal,
                        vertical = paddingSlimVal
                    )
                    .height(24.dp)
            )
            Spacer(modifier = Modifier.height(paddingSlimVal))
            // The free variant shows a title, a purchase description and, space permitting, an
            // unlock button.
            if (!premium) {
                CcText(
                    text = stringResource(R.string.ComboCleanerFree),
                    type = TextType.SECONDARY_16_500,
                    modifier = Modifier
                        .padding(paddingHorizontal),
                    maxLines = 1,
                )

                Spacer(modifier = Modifier
                    .height(10.dp))

                CcText(
                    text = stringResource(R.string.SideScreenBuyDescription),
                    type = TextType.DESCRIPTION_13_400,
                    modifier = Modifier
                        .padding(paddingHorizontal),
                    align = TextAlign.Start,
                )

                // The button appears only when the screen is more than 665 dp tall. For example,
                // 640 dp hides it and 731 dp shows it. At exactly 665 dp it stays hidden, because
                // the test is strict.
                if ((LocalConfiguration.current.screenHeightDp > 665)) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // Tapping the full-size buy button calls openBuyScreen.
                    CcButton(
                        modifier = Modifier
                            .padding(paddingHorizontal),
                        model = ButtonModel(
                            type = ButtonType.BUY_FULL_SIZE,
                            text = stringResource(R.string.UnlockPremium),
                            textType = TextType.BUY_BTN_16_500,
                            padding = paddingNoHorizontal,
                            action = {
                                openBuyScreen()
                            })
                    )
                }
            } else {
                // The premium variant mirrors the free layout with its own strings and no button.
                CcText(
                    text = stringResource(R.string.ComboCleanerPremium),
                    type = TextType.SECONDARY_16_500,
                    modifier = Modifier
                        .padding(paddingHorizontal),
                    maxLines = 1,
                )

                Spacer(modifier = Modifier
                    .height(10.dp))

                CcText(
                    text = stringResource(R.string.SideScreenPremiumDescription),
                    type = TextType.DESCRIPTION_13_400,
                    modifier = Modifier
                        .padding(paddingHorizontal),
                    align = TextAlign.Start,
                )
                // This 16 dp gap is always present here, while the free variant adds its 16 dp gap
                // only together with the button.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // Every item, separators included, gets a spacer weighted 0.5 above it.
        featureItems.forEach { item ->
            Spacer(modifier = Modifier.weight(0.5f))
            // Items without a title act as separators
            if (item.titleResId == R.string.EmptyString) {
                // Separator entries are not clickable and draw no icon or label.
                Divider()
            } else {
                // Each row is 48 dp high and clickable across its full width. onClickLabel reuses
                // the item's title, so accessibility services announce the same text the label
                // shows.
                Row (
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(paddingNoAll)
                        .clickable(
                            onClickLabel = stringResource(item.titleResId),
                            onClick = {
                                if(item is VpnStation){
                                    // Items that are VpnStation instances never use their
                                    // screenRoute. The click goes straight to openVpn.
                                    item.openVpn()
                                }
                                else{
                                    // The safe call means a click does nothing when
                                    // DemoApp.activity is null.
                                    DemoApp.activity?.navigate(item.screenRoute)
                                }
                            }),
                    verticalAlignment = Alignment.CenterVertically){
                    // The icon is resolved through DrawableResolver like the title image and kept
                    // 24 dp wide.
                    Image(
                        painter = painterResource(id = DrawableResolver.getDrawable(item.icon)),
                        contentDescription = null, //TODO - add content description,
                        modifier = Modifier
                            .padding(
                                horizontal = paddingHorizontalVal,
                                vertical = paddingSlimVal
                            )
                            .width(24.dp)
                            .align(Alignment.CenterVertically)
                    )

                    // Every label receives textSize.value, which is null until the installed apps
                    // row first reports a size.
                    CcText(
                        type = TextType.SECONDARY_15_400,
                        text = stringResource(item.titleResId),
                        textSize = textSize.value,
                        textSizeChanged = { newSize ->
                            if(item == InstalledAppsStation){
                                // Size reports from other rows are dropped. Writing this state
                                // recomposes every row that reads textSize.value, so all labels
                                // take the installed apps row's size.
                                textSize.value = newSize
                            }
                        },
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
