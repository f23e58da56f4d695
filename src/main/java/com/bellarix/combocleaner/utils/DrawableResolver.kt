package com.bellarix.combocleaner.utils

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontal

@Composable
fun Test() {
    Column {
        // Padding comes after size, so it sits inside the 21 dp box and shrinks the drawn image.
        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
            contentDescription = null,
            modifier = Modifier
                .size(21.dp)
                .padding(paddingHorizontal)
        )
    }
}
