/*
 * Draws a fixed progress layout: a row of two AntivirusCard tiles, then a centered column with a
 * "now scanning" label, an icon and the app name. All of it is built inside one composable lambda
 * held by a singleton object. Callers pass `lambda-1` wherever a composable slot is expected, and
 * the same lambda instance is reused on every composition.
 */
package com.bellarix.combocleaner.screens.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingNoBottom
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.antivirus.AntivirusCard
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver

object ComposableSingletonsProgressScreen {
    /**
     * As a val, the lambda is created once. It emits a Row and a Column as siblings with no parent
     * layout of its own, so how they stack depends on the caller's container.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(paddingNoBottom)
        ) {
            // The three spacers of weight 1f split the row's leftover width equally, so the two
            // cards get identical gaps on both outer sides and between them.
            Spacer(modifier = Modifier.weight(1f))
            // The card values "3" and "12:01" are literal strings, so these figures stay the same
            // whenever this layout is shown.
            AntivirusCard("3", stringResource(R.string.AppsScanned), false)
            Spacer(modifier = Modifier.weight(1f))
            AntivirusCard("12:01", "Time", false)
            Spacer(modifier = Modifier.weight(1f))
        }
        Column(
            modifier = Modifier.padding(paddingNoBottom)
        ) {
            CcText(
                text = stringResource(R.string.NowScanning),
                type = TextType.DESCRIPTION_16_500,
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .align(Alignment.CenterHorizontally),
                maxLines = 1
            )
            // Padding is applied before size, so the icon takes 48dp plus paddingAll on each side.
            // A null contentDescription marks the image as decorative for accessibility services.
            Image(
                painter = painterResource(
                    id = DrawableResolver.getDrawable(R.drawable.ic_nany_droid)
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingAll)
                    .size(48.dp)
            )
            CcText(
                text = "Combo Cleaner",
                type = TextType.SECONDARY_14_400,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingNoVertical),
                maxLines = 1
            )
        }
    }
}
