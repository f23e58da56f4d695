package com.bellarix.combocleaner.utils

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontal

/**
 * Most drawables come as a base and a _day/_night pair; the pair member that suits the current
 * theme is used, and the base itself where the theme's twin does not exist.
 */
object DrawableResolver {
    @Composable
    fun getDrawable(resId: Int): Int {
        val resources = LocalContext.current.resources
        val suffix = if (MaterialTheme.colors.isLight) "_day" else "_night"
        return try {
            val name = resources.getResourceEntryName(resId)
            val packageName = resources.getResourcePackageName(resId)
            resources.getIdentifier(name + suffix, "drawable", packageName).takeIf { it != 0 } ?: resId
        } catch (e: Exception) {
            resId
        }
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
