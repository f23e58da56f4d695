package com.bellarix.combocleaner.utils

import android.annotation.SuppressLint
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontal

/**
 * Picks the day or night twin of a drawable (ic_x -> ic_x_day / ic_x_night) for the current
 * app theme; a drawable without that twin is used as it is.
 */
object DrawableResolver {
    @SuppressLint("DiscouragedApi")
    @Composable
    fun getDrawable(@DrawableRes resId: Int): Int {
        val resources = LocalContext.current.resources
        // the app's own Dark/Light choice sets the theme colours
        val suffix = if (MaterialTheme.colors.isLight) "_day" else "_night"
        val twin = resources.getIdentifier(
            resources.getResourceEntryName(resId) + suffix, "drawable", resources.getResourcePackageName(resId)
        )
        return if (twin != 0) twin else resId
    }
}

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
