/*
 * Describes one media file along with its image-analysis results, such as blur, brightness,
 * similarity group and an OpenCV feature matrix, and handles its thumbnail and deletion. The
 * feature matrix can arrive as bytes and is decoded only on first read. Thumbnails are loaded and
 * cancelled through a ThumbLoader owned by each file. Deleting removes the file on disk and its
 * database row, or only the row.
 */
package com.bellarix.combocleaner.entities

import android.graphics.Bitmap

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.extensions.delete
import com.bellarix.combocleaner.utils.MatSerializer
import com.bellarix.combocleaner.utils.ThumbLoader

import java.io.File

import org.opencv.core.Mat

public class MediaFile : CcFile() {
    public var id: Long = 0
    public var used = false
    public var feature: Mat? = null
        get() {
            // The first read with bytes present decodes them once, caches the Mat and drops the
            // bytes. Later reads return the cached Mat, and with neither set the result is null.
            if (field == null) {
                if (featureBytes == null)
                    return null
                else {
                    field = MatSerializer().toMat(featureBytes!!)
                    featureBytes = null
                }
            }
            return field
        }
    public var featureBytes: ByteArray? = null
    public var simGroupId: Long? = null
    public var blur = -1.0
    public var tmpVal = 0
    public var brightness = -1.0
    public var dirPath: String = ""
    public var analyzeDate: Long = -1
    public var name: String = ""
    private val thumbLoader = ThumbLoader()
    public fun getThumbBitMap(size: Int): Bitmap? {
        return thumbLoader.load(this, size)
    }

    public var similarImages: List<MediaFile> = listOf()
    fun cancelThumb(availableMemKb: Int) {
        thumbLoader.cancel(availableMemKb)
    }

    fun releaseMat() {
        thumbLoader.clear()
    }

    fun delete(deleteFile: Boolean = true): Boolean {
        if (deleteFile) {
            // Missing files skip the delete and still lose
            // their row. Marked deleted after the rows go: deleteMediaFile skips the MediaStore
            // row of a file already marked deleted.
            val removed = !File(path).exists() || path.delete()
            if (removed) DemoApp.dbHandler()?.deleteMediaFile(this, true)
            if (removed) setDeleted()
            if (removed) return true
        } else {
            DemoApp.dbHandler()?.deleteMediaFile(this, false)
        }
        // Also reached on the row-only path, so the caller gets false even though the row was
        // removed.
        return false
    }
}
