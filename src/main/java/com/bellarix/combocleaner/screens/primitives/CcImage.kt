package com.bellarix.combocleaner.screens.primitives

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Size
import androidx.compose.ui.platform.LocalContext
import com.bellarix.combocleaner.entities.MediaFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the image held in memory (e.g. a screenshot attached to a chat question); nothing while
 * there is none.
 */
@Composable
fun CcImage(fileName: Bitmap?, contentDesc: String, modifier: Modifier = Modifier) {
    fileName ?: return
    Image(
        bitmap = fileName.asImageBitmap(),
        contentDescription = contentDesc,
        modifier = modifier
    )
}

/**
 * A media file's thumbnail of sizePx pixels, loaded off the main thread; a load still running when
 * the thumb leaves the screen is cancelled.
 */
@Composable
fun CcThumb(
    file: MediaFile,
    sizePx: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    var bitmap by remember(file, sizePx) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(file, sizePx) {
        bitmap = withContext(Dispatchers.IO) { file.getThumbBitMap(sizePx) }
    }
    DisposableEffect(file, sizePx) {
        onDispose { file.cancelThumb(sizePx) }
    }
    val thumb = bitmap
    if (thumb != null) {
        Image(
            bitmap = thumb.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else {
        Box(modifier = modifier)
    }
}

/**
 * The media file's picture itself (not its thumbnail), e.g. on the preview page. With fullSize the
 * picture is decoded at its original resolution, so it stays sharp when zoomed.
 */
@Composable
fun CcImageNew(
    file: MediaFile,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    fullSize: Boolean = false
) {
    val context = LocalContext.current
    val request = remember(file, fullSize) {
        ImageRequest.Builder(context)
            .data(file.uri ?: File(file.path))
            .apply { if (fullSize) size(Size.ORIGINAL) }
            .build()
    }
    Image(
        painter = rememberAsyncImagePainter(request),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}
