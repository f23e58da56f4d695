/*
 * Picks the image shown for one file-list item. A directory gets the folder icon. A file with an
 * image MIME type is loaded from disk through Coil. Otherwise the item's own drawable is used when
 * it has a real size, and failing that a resource looked up by drawableId. The caller's modifier
 * goes to whichever Image is drawn.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CurrentItem
import com.bellarix.combocleaner.utils.DrawableResolver
import coil.compose.rememberAsyncImagePainter

@Suppress("ktlint:standard:function-naming")
@Composable
fun CcIcon(currentItem: CurrentItem, modifier: Modifier = Modifier) {
    // Directories are checked first, so their mimeType is never read.
    if (currentItem.isDirectory) {
        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_round_folder_24)),
            contentDescription = null,
            modifier = modifier,
        )
    } else {
        // This is a prefix match, so types such as "image/png" and "image/jpeg" both take this
        // branch.
        if (currentItem.mimeType.startsWith("image")) {
            Image(
                painter = rememberAsyncImagePainter(currentItem.file),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        } else if (currentItem.drawable != null && (currentItem.drawable?.intrinsicWidth ?: 0) > 0 && (currentItem.drawable?.intrinsicHeight ?: 0) > 0) {
            // A drawable with no intrinsic size reports -1, and a null maps to 0, so it fails the
            // check above and falls through.
            Image(
                painter = rememberAsyncImagePainter(currentItem.drawable),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop,
            )
        } else {
            // This is the fallback, and it has no contentScale, so the default Fit scaling
            // applies.
            Image(
                painter = painterResource(DrawableResolver.getDrawable(currentItem.drawableId)),
                contentDescription = null,
                modifier = modifier,
            )
        }
    }
}
