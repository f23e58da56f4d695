package com.bellarix.combocleaner.workers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.Initializer
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The images table of the media provider, as the device keeps it, for the test's own images. */
class TestMediaStore : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER)")
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> =
        if (uri.lastPathSegment?.toLongOrNull() == null) selection to args
        else "_id=?" to arrayOf(uri.lastPathSegment!!)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (s, a) = where(uri, selection, args)
        return db.query("images", projection, s, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("images", null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (s, a) = where(uri, selection, args)
        return db.delete("images", s, a)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    fun count(): Long = android.database.DatabaseUtils.queryNumEntries(db, "images")
}

/** Small real photos written by the test, and a device with battery and free storage. */
object MediaTestImages {
    val now = System.currentTimeMillis()

    fun device(context: Context) {
        ShadowEnvironment.addExternalDir("sdcard")
        ShadowStatFs.registerStats("/sdcard", 1_000_000, 500_000, 500_000)
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
    }

    fun mediaStore(): TestMediaStore =
        Robolectric.buildContentProvider(TestMediaStore::class.java).create(MediaStore.AUTHORITY).get()

    /** The device and the media store, the app's start run again for this test, and an empty photo index. */
    fun restartedApp(context: Context): TestMediaStore {
        device(context)
        val store = mediaStore()
        // as after an earlier activity: the start runs again for this test's app (its receivers)
        Initializer.instance.onActivityDestroyed()
        Initializer.instance.initApplication()
        waitFor(20_000) { DemoApp.openCvLoaded && DeviceInfo.freeMem > 200_000_000 && DeviceInfo.batteryLevel > 15 }
        // the database object outlives a test's app; start from an empty photo index
        DbHandler.instance(context)!!.writableDatabase.delete("Media", null, null)
        return store
    }

    fun texture(seed: Double): Mat {
        val m = Mat(300, 400, CvType.CV_8UC1)
        Core.setRNGSeed(seed.toInt())
        Core.randu(m, 0.0, 256.0)
        Imgproc.resize(m, m, Size(100.0, 75.0), 0.0, 0.0, Imgproc.INTER_AREA)
        Imgproc.resize(m, m, Size(400.0, 300.0), 0.0, 0.0, Imgproc.INTER_NEAREST)
        return m
    }

    fun write(dir: File, name: String, mat: Mat, takenMs: Long, store: Context, addedSec: Long = now / 1000): Uri {
        val file = File(dir, name)
        Imgcodecs.imwrite(file.path, mat)
        return store.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DATA, file.path)
            put(MediaStore.Images.Media.DATE_ADDED, addedSec)
            put(MediaStore.Images.Media.DATE_TAKEN, takenMs)
            put(MediaStore.Images.Media.SIZE, file.length())
        })!!
    }

    /** Two near-duplicates (the second a little brighter, taken an hour later), a dark, a blurred and an old photo. */
    fun insert(context: Context, dir: File) {
        val photo = texture(1.0)
        write(dir, "dup1.png", photo, now, context)
        val brighter = Mat()
        photo.convertTo(brighter, -1, 1.0, 8.0)
        write(dir, "dup2.png", brighter, now - 3_600_000, context)
        val dark = Mat()
        texture(2.0).convertTo(dark, -1, 0.08, 0.0)
        write(dir, "dark.png", dark, now, context)
        val blurred = Mat()
        Imgproc.GaussianBlur(texture(3.0), blurred, Size(31.0, 31.0), 12.0)
        Core.add(blurred, Scalar(60.0), blurred)
        write(dir, "blurred.png", blurred, now, context)
        write(dir, "old.png", texture(4.0), now - 3L * 365 * 24 * 3600 * 1000, context)
    }
}

/** Waits for a condition that the app's threads and the main looper bring about. */
fun waitFor(ms: Long, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
