/*
 * Holds the item currently being scanned and draws it as a "now scanning" header with an icon and
 * a one-line name. Callers pass a path and item type to update, which clears the previous icon
 * state. For the antivirus type, initForAntivirus then fills in the name and icon. Paths starting
 * with "/" are treated as files, and any other non-empty path as a package name. CurrentItemView
 * reads these fields when composed and picks the first painter that applies.
 */
package com.bellarix.combocleaner.entities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.compose.rememberAsyncImagePainter

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.getAppName
import com.bellarix.combocleaner.extensions.getApplicationInfoChecked
import com.bellarix.combocleaner.extensions.getMimeType
import com.bellarix.combocleaner.extensions.getPackageArchiveInfoChecked
import com.bellarix.combocleaner.extensions.queryIntentActivitiesChecked
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver

import java.io.File

/**
 * The fields are plain vars, not Compose state, so changing them through update does not by itself
 * cause CurrentItemView to recompose.
 */
class CurrentItem {
    var drawable: Drawable? = null
    var file: File? = null
    var mimeType: String = ""
    var name: String = ""
    var path: String = ""
    var isDirectory: Boolean = false
    /**
     * This is the fallback icon, used only when the item is not a directory, not an image and has
     * no drawable with a usable size.
     */
    @DrawableRes var drawableId: Int = R.drawable.ic_empty

    @Composable
    fun CurrentItemView() {
        // The painter is chosen in priority order: the folder icon, then the image file loaded by
        // Coil, then the resolved drawable, then drawableId.
        val painter = if (isDirectory)
            painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_round_folder_24))
        else if (mimeType.startsWith("image"))
            rememberAsyncImagePainter(file)
        else if ((drawable?.intrinsicWidth ?: 0) > 0 && (drawable?.intrinsicHeight ?: 0) > 0)
            rememberAsyncImagePainter(drawable)
        else
            painterResource(id = DrawableResolver.getDrawable(drawableId))

        Column(
            modifier = Modifier.padding(top = paddingSlimVal)
        ) {
            CcText(
                text = stringResource(R.string.NowScanning),
                type = TextType.DESCRIPTION_16_500,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                maxLines = 1
            )
            Image(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(48.dp),
                painter = painter,
                contentScale = ContentScale.Inside,
                contentDescription = null
            )
            CcText(
                text = name,
                type = TextType.SECONDARY_14_400,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingNoVertical),
                maxLines = 1
            )
        }
    }

    /**
     * Clears the directory flag, file, mime type and fallback icon before resolving anything, so
     * no values from the previous item leak into those fields.
     */
    fun update(iPath: String, type: CurrentItemType) {
        isDirectory = false
        file = null
        mimeType = ""
        drawableId = R.drawable.ic_empty
        this.path = iPath

        // Other types only get the reset above, and drawable and name keep their earlier values.
        when (type) {
            CurrentItemType.Antivirus -> initForAntivirus()
            else -> {}
        }
    }

    // A path with "/" is a file; otherwise it is taken as a package name.
    private fun initForAntivirus() {
        if (path.startsWith("/")) {
            mimeType = path.getMimeType()
            file = File(path)
            // An image is shown from the file itself by the view, so it needs only a name and no
            // drawable.
            if (mimeType.startsWith("image")) {
                name = file?.name ?: ""
                drawable = null
                return
            }
            // A directory gets no name or drawable, so the view shows only the empty fallback
            // icon.
            if (file?.isDirectory == true) {
                drawableId = R.drawable.ic_empty
                drawable = null
                name = ""
                return
            }
            name = file?.name ?: ""
            val pm = DemoApp.packageManager()
            if (pm != null) {
                // This view intent asks which activity would open this file type. For example, a
                // PDF path with its PDF mime type resolves to a viewer, and the first match's icon
                // is used.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(path), mimeType)
                }
                val resolved = DemoApp.packageManager()?.queryIntentActivitiesChecked(intent) ?: emptyList()
                val drawableUri = resolved.firstOrNull()?.loadIcon(pm)
                if (drawableUri != null) {
                    drawable = drawableUri
                    return
                }
                // This step is reached when no activity matched. The file is then tried as an APK
                // archive.
                val packArchInfo = pm.getPackageArchiveInfoChecked(path)
                if (packArchInfo != null) {
                    // Info parsed from an archive lacks its source paths, and pointing both at the
                    // file lets loadIcon read the icon from that APK.
                    val appInfo = packArchInfo.applicationInfo
                    appInfo?.sourceDir = path
                    appInfo?.publicSourceDir = path
                    drawable = appInfo?.loadIcon(pm)
                    return
                }
            }
        } else if (path != "") {
            try {
                val pm = DemoApp.packageManager()
                // Any exception from this lookup skips the return and ends in the cleared state
                // below.
                val apkInfo = pm?.getApplicationInfoChecked(path)
                drawable = pm?.let { apkInfo?.loadIcon(it) }
                name = path.getAppName()
                return
            } catch (ex: Exception) {
                // Falls through to the cleared state below.
            }
        }
        // This is reached when no icon was found, the package manager is null, the lookup failed
        // or the path is empty. The name set earlier is cleared too.
        name = ""
        drawable = null
    }
}
