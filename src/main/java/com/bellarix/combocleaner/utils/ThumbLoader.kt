/*
 * Loads thumbnails for MediaFile items and picks the API by SDK level. From Q on it uses
 * ContentResolver.loadThumbnail with a CancellationSignal stored per index. Before Q it uses the
 * deprecated MediaStore thumbnail call. The stored signals let cancel(index) abort a load that is
 * still in progress. clear drops the signals and the cached pre-Q bitmap. Failures return null.
 */
package com.bellarix.combocleaner.utils

import android.graphics.Bitmap
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import androidx.annotation.RequiresApi
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.MediaFile

class ThumbLoader {

    private var thumbMap : MutableMap<Int, ThumbModel> = mutableMapOf()

    /**
     * Cache before Code Q.
     * */
    private var bitmapBeforeCodeQ: Bitmap? = null

    @Suppress("DEPRECATION")
    private fun loadBeforeCodeQ(file: MediaFile): Bitmap? {
        // Once this bitmap is set, it is returned for every later call until clear resets it.
        bitmapBeforeCodeQ?.let { return bitmapBeforeCodeQ }
        try {
            bitmapBeforeCodeQ = MediaStore.Images.Thumbnails.getThumbnail(
                DemoApp.contentResolver() ?: return null,
                    file.id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
                )
        } catch (_: Exception) { }
        return bitmapBeforeCodeQ
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun loadFromCodeQ(file: MediaFile, index: Int): Bitmap? {
        // The signal is registered before the null checks, so cancel works even when this load
        // returns early. A later load at the same index replaces the older signal.
        val thumbModel = ThumbModel(id = index, cancellation = CancellationSignal())
        thumbMap[index] = thumbModel
        if(file.uri == null)
            return null
        val contentResolver = DemoApp.contentResolver() ?: return null
        return try {
            file.uri?.let{
                contentResolver.loadThumbnail(it, Size(index, index), thumbModel.cancellation)
            } ?: return null
        } catch (e: Exception) {
            null
        }
    }

    fun cancel(index: Int){
        // An index with no stored signal is ignored.
        val thumbModel = thumbMap[index] ?: return
        thumbModel.cancellation?.cancel()
    }

    /**
     * Resets the loader.
     * */
    fun clear(){
        thumbMap = mutableMapOf()
        bitmapBeforeCodeQ = null
    }

    /**
     * Loads the thumbnail of the given media file.
     * */
    fun load(mediaFile: MediaFile, index: Int) : Bitmap? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            loadFromCodeQ(mediaFile, index)
        } else {
            loadBeforeCodeQ(mediaFile)
        }
    }
}
