/*
 * Keeps the looked-up icon in state keyed by package name, so a new package name clears the old
 * icon and starts a fresh lookup, while recompositions with the same name reuse the result. Until
 * the lookup returns, and whenever it fails, an empty box with the same modifier holds the space.
 */
package com.bellarix.combocleaner.screens.primitives

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.CleanerResultItemUiState
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher icon of the item's package, looked up off the main thread; an uninstalled package
 * leaves the place empty.
 */
@Composable
fun CcPackageIcon(app: CleanerResultItemUiState, contentDescription: String?, modifier: Modifier = Modifier) {
    // Keyed by the package name, so a row reused for another app starts from null instead of
    // showing the previous app's icon.
    var icon by remember(app.packageName) { mutableStateOf<Drawable?>(null) }
    // The lookup coroutine is cancelled if the key changes or the composable leaves the screen, so
    // a late result is never written.
    LaunchedEffect(app.packageName) {
        icon = withContext(Dispatchers.IO) {
            try {
                // No icon results if the app's package manager is null; a package that is not
                // installed makes getApplicationIcon throw, and the catch below handles it.
                DemoApp.packageManager()?.getApplicationIcon(app.packageName)
            } catch (e: Exception) {
                // Any exception here leads to the empty box instead of crashing the screen.
                null
            }
        }
    }
    val drawable = icon
    if (drawable != null) {
        Image(
            painter = rememberDrawablePainter(drawable),
            contentDescription = contentDescription,
            modifier = modifier
        )
    } else {
        // The box takes the caller's modifier, so with a fixed size the row keeps its layout while
        // the icon loads.
        Box(modifier = modifier)
    }
}
