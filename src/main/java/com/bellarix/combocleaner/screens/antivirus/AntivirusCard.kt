/*
 * Draws one stat tile for the antivirus screens as a Material Card holding a centred column of two
 * single-line texts. Only the alert flag changes the styling: it switches the value from the
 * primary text type to the red one. The label always uses the secondary style.
 */
package com.bellarix.combocleaner.screens.antivirus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.antivirusCardBackGround
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingAllSlim
import com.bellarix.combocleaner.screens.primitives.CcText

/**
 * A small stat card: the value above its label, e.g. "3" over "Apps scanned". A set alert flag
 * shows the value in red.
 */
@Composable
fun AntivirusCard(value: String, label: String, alert: Boolean) {
    // mergeDescendants makes screen readers treat the value and the label as one element and read
    // them together. widthIn sets only a minimum of 110 dp, so longer text widens the card.
    Card(
        modifier = Modifier
            .semantics(mergeDescendants = true) {}
            .widthIn(min = 110.dp),
        shape = RoundedCornerShape(10.dp),
        backgroundColor = MaterialTheme.colors.antivirusCardBackGround,
        elevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(paddingAllSlim),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // maxLines = 1 keeps both texts on a single line, so a long value or label cannot make
            // the card taller.
            CcText(
                text = value,
                type = if (alert) TextType.RED_24_400 else TextType.PRIMARY_24_400,
                maxLines = 1
            )
            CcText(
                text = label,
                type = TextType.SECONDARY_14_400,
                maxLines = 1
            )
        }
    }
}
