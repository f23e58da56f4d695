/*
 * Scans the device's image MediaStore for pictures added after the newest one already stored and
 * saves each with brightness, blur and feature values computed by ImageStation. It then sorts the
 * stored records into similarity groups. doWork drives a run in a fixed order: guard checks,
 * addNewMedia, analyzeSimilarAll (which repeats analyzeSimilar in batches), an optional
 * notification and then the callback. A running flag in a shared state flow, together with
 * started, lets UI code watch the run and makes a second doWork return at once while one is
 * running. Battery level and free memory are checked before and during each phase, so a run stops
 * early on a weak device.
 */
package com.bellarix.combocleaner.workers

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.MediaSimFile
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.ImageStation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.FileUtils
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run

import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

import org.opencv.core.Mat

class MediaWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    companion object {

        /**
         * Shared by every worker instance; running is true from the start of doWork's checks until
         * its finally block.
         */
        private val _uiMediaWorkerState = MutableStateFlow(MediaWorkerUiState())
        val mediaWorkerUiState = _uiMediaWorkerState.asStateFlow()

        /**
         * Set on the first doWork and not reset in this class, so after that the skip check in
         * doWork depends on running alone.
         */
        var started = false
        /**
         * Invoked only when doWork reaches the end of its try block, or leaves it through an
         * exception, without an early return; it is then cleared through Run.after.
         */
        var callback: (() -> Unit)? = null

        const val BATTERY_LEVEL_FOR_ONE_THREAD = 50f
        /**
         * Battery floor: addNewMedia and doWork stop at or below it, while analyzeSimilarAll stops
         * only below it.
         */
        const val MIN_BATTERY_LEVEL = 15f
    }

    private fun addNewMedia(lastDateAdded: Long) {
        if (DeviceInfo.batteryLevel <= MIN_BATTERY_LEVEL) return
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        // Define the projection (columns to retrieve)
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.SIZE
        )

        // Define the selection clause (filtering)
        val selection = "${MediaStore.Images.Media.DATE_ADDED} > ?"

        // Define the selection arguments
        val selectionArgs = arrayOf(lastDateAdded.toString())

        // Define the sort order
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} ASC"

        // Query the MediaStore
        val query = DemoApp.contentResolver()?.query(collection, projection, selection, selectionArgs, sortOrder)

        // Rows arrive in ascending DATE_ADDED order, strictly after lastDateAdded, so if the loop
        // stops early the rows already saved are the oldest of the new ones.
        query?.use {
            // Cache column indices
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val dateAddColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val dateTakenColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            // One MediaFile and one Mat are reused for every row; the resets below clear the
            // previous row's values so none of them reach saveMediaFile.
            val mediaFile = MediaFile()
            var mat = Mat()
            // Checked before every row: stops once battery falls to MIN_BATTERY_LEVEL or free
            // memory is no longer above 200 * 1000000, that is 200,000,000 in DeviceInfo.freeMem's
            // units.
            while (it.moveToNext() && DeviceInfo.batteryLevel > MIN_BATTERY_LEVEL && DeviceInfo.freeMem > (200 * 1000000)) {
                // Get media ID
                val mediaId = it.getLong(idColumn)

                // Create content URI for the media file
                val mediaUri = ContentUris.withAppendedId(collection, mediaId)

                val filePath = FileUtils.getPath(mediaUri)
                val stat = File(filePath)
                // File.length also returns 0 for a path that does not exist, so such an entry is
                // deleted from the MediaStore as well.
                if (stat.length() == 0L) {
                    // empty file: remove it from the media store
                    DemoApp.contentResolver()?.delete(mediaUri, null, null)
                    continue
                }

                mediaFile.brightness = -1.0
                mediaFile.blur = -1.0
                mediaFile.feature = null
                mediaFile.id = 0
                mediaFile.name = ""
                mediaFile.analyzeDate = -1L
                mediaFile.tmpVal = 0
                mediaFile.similarImages = listOf()
                mediaFile.used = false
                mediaFile.featureBytes = null
                mediaFile.simGroupId = null
                // Frees the previous row's native image memory before a fresh Mat replaces it.
                mat.release()
                mat = Mat()
                mediaFile.releaseMat()

                //add to db
                mediaFile.path = filePath
                mediaFile.dirPath = File(filePath).parent ?: ""
                mediaFile.uri = mediaUri
                mediaFile.dateAdded = it.getLong(dateAddColumn)
                val dateTakenValue = it.getLong(dateTakenColumn)
                if (dateTakenValue > 0L) {
                    // MediaStore gives DATE_TAKEN in milliseconds and DATE_ADDED in seconds, so
                    // dividing by 1000 keeps both in seconds (5000 becomes 5); the 12-hour window
                    // in analyzeSimilar compares these second values.
                    mediaFile.modificationDate = dateTakenValue / 1000
                } else {
                    //* default
                    mediaFile.modificationDate = it.getLong(dateAddColumn)
                }
                mediaFile.analyzeDate = -1L
                mediaFile.bytes = it.getLong(sizeColumn)
                // Loads the image into mat; brightness, blur and feature are all computed from it,
                // so this call must come first.
                ImageStation.getMatForMediaFile(mediaFile, mat)
                mediaFile.brightness = ImageStation.getBrightness(mat)
                mediaFile.blur = ImageStation.getBlur(mat)
                mediaFile.analyzeDate = System.currentTimeMillis() / 1000
                mediaFile.feature = ImageStation.genFeature(mat)
                if (mediaFile.feature == null) {
                    // -3 marks a record without a feature; analyzeSimilar only works with records
                    // that have one.
                    mediaFile.simGroupId = -3L
                }

                DbHandler.instance(applicationContext)?.saveMediaFile(mediaFile)

                // Native memory is freed after each save so large images do not pile up between
                // rows.
                mat.release()
                mediaFile.releaseMat()
            }
        }
    }

    /**
     * Group values: null or 0 means not yet checked, -2 means checked with no match, -3 means no
     * feature, and positive values are group numbers. Ungrouped files are processed in order, the
     * objects in list are changed in place, and each changed one is saved.
     */
    private fun analyzeSimilar(list: List<MediaSimFile>) {
        //* media files with features
        val withFeature = list
            .filter { it.feature != null }
        //* not yet grouped
        val files = withFeature
            .filter { (it.simGroupId ?: 0L) == 0L }

        // maxOf throws on an empty list; analyzeSimilarAll calls this only after finding an
        // ungrouped record. New ids start one above the highest existing value, so a highest value
        // of 7 gives 8.
        val maxGroupId = list.maxOf { it.simGroupId ?: 0L } + 1L

        var nextGroupId = maxGroupId
        // The loop returns after index 250, so one call handles at most 251 files and
        // analyzeSimilarAll calls again for the rest.
        for ((i, file) in files.withIndex()) {
            // An earlier file in this pass may already have grouped this one, because files holds
            // the same objects that are updated.
            if ((file.simGroupId ?: 0L) > 0L) continue //already done

            // tmpVal marks matches for the current file only, so every mark is cleared first.
            withFeature.forEach { it.tmpVal = 0 }

            val filtered = withFeature
                .filter {
                    val fileSec = file.modificationDate
                    // 43200 seconds on each side, exclusive: a file dated 100000 is compared with
                    // dates from 56801 to 143199.
                    it.modificationDate > (fileSec - 43200) && //within 12 hours
                            it.modificationDate < fileSec + 43200
                }
            // runBlocking returns only after every comparison has finished, so the marks are
            // complete before similarFiles reads them.
            runBlocking {
                filtered.map {
                    async {
                        when {
                            // A file's own date always falls inside its window, so it always marks
                            // itself, and similarFiles holds it plus every match.
                            it.id == file.id -> {
                                //* do not compare to itself
                                file.tmpVal = 1
                            }
                            ImageStation.compareFeatures(file.feature, it.feature) > 0.0 -> {
                                //mark as similar
                                it.tmpVal = 1
                            }
                        }
                    }
                }.awaitAll()
            }
            val similarFiles = filtered.filter { it.tmpVal > 0 }
            // More than one entry means at least one other file matched.
            if (similarFiles.size > 1) {
                //* similars groups already exist? - regroup
                //* similar groups
                val groups = similarFiles.filter { (it.simGroupId ?: -3L) > 0L }
                //* distinct similar groups
                val distinctGroups = groups.map { it.simGroupId ?: -3L }.toSet().toList()
                // No match belongs to a group yet, so all of them get nextGroupId, which then
                // moves on for the next new group.
                if (distinctGroups.isEmpty()) {
                    //create new group
                    //* set this group id
                    similarFiles.forEach {
                        //* mark all as same group
                        it.simGroupId = nextGroupId
                        DbHandler.instance(applicationContext)?.saveMediaSimFile(it)
                    }
                    nextGroupId++
                } else if (distinctGroups.size == 1) {
                    //* extend group with new files
                    val g = distinctGroups.first()
                    similarFiles.forEach {
                        //* mark all as same group
                        it.simGroupId = g
                        DbHandler.instance(applicationContext)?.saveMediaSimFile(it)
                    }
                } else {
                    //* merge groups
                    val resultSimId = distinctGroups.first()
                    //* oldGroups
                    val toUse = withFeature.filter { it.simGroupId in distinctGroups }
                    //* merge groups by simId to resultSimId
                    toUse.forEach {
                        //* mark all as same group
                        it.simGroupId = resultSimId
                        DbHandler.instance(applicationContext)?.saveMediaSimFile(it)
                    }
                    //merge current
                    similarFiles.forEach {
                        //* mark all as same group
                        it.simGroupId = resultSimId
                        DbHandler.instance(applicationContext)?.saveMediaSimFile(it)
                    }
                }
            } else {
                //similar to its = single similar
                file.simGroupId = -2L //* no similars
                DbHandler.instance(applicationContext)?.saveMediaSimFile(file)
            }

            // limit per pass
            if (i >= 250) return
        }
    }

    private fun analyzeSimilarAll() {
        if (DeviceInfo.batteryLevel < MIN_BATTERY_LEVEL) return
        val filesForSim = DbHandler.instance(applicationContext)?.getAllMediasForSimCheck() ?: return
        // Returns when no record still has a null or 0 group value.
        filesForSim.firstOrNull { (it.simGroupId ?: 0L) == 0L } ?: return
        //analyze
        while (filesForSim.any { it.tmpVal != 0 }) { //wait until no file is marked
            // Sleeps in one-second steps for as long as any loaded record has a nonzero tmpVal.
            Thread.sleep(1000)
        }
        // Every processed file ends with a nonzero group value, so the count of ungrouped records
        // with features falls until it reaches zero or the battery falls to the floor.
        do {
            analyzeSimilar(filesForSim)
        } while (filesForSim.count { (it.feature != null) && (it.simGroupId ?: 0L) == 0L } > 0 && DeviceInfo.batteryLevel > MIN_BATTERY_LEVEL)
    }

    override fun doWork(): Result {
        // Another run is active, so this one ends at once without touching the state.
        if (_uiMediaWorkerState.value.running && started) return Result.success()
        started = true
        _uiMediaWorkerState.update { it.copy(running = true) }
        val result = try {
            // An early return inside try still runs finally, so running is reset, but callback is
            // not invoked.
            if (!DemoApp.openCvLoaded) return Result.success()
            if (DeviceInfo.batteryLevel <= MIN_BATTERY_LEVEL) return Result.success()
            if (DeviceInfo.freeMem < 200 * 1000000) return Result.success()

            // The count before scanning is compared with the count after analysis to decide
            // whether to notify.
            val filesCountBefore = DemoApp.dbHandler()?.getMediaCountForSimilarityCheck() ?: 0L
            val lastDateAdded = DbHandler.instance(applicationContext)?.getMediaNewestDateAdded() ?: 0L

            //* checks new files in media, adds them with their features to db
            addNewMedia(lastDateAdded)

            if (DeviceInfo.freeMem < 200 * 1000000) return Result.success()
            //* groups files not yet checked for similarity
            if ((DemoApp.dbHandler()?.getMediaCountForSimilarityCheck() ?: 0L) > 0) {
                analyzeSimilarAll()
            }

            val modifiedCount = DemoApp.dbHandler()?.getMediaCountForSimilarityCheck() ?: 0L
            // Notifies only when no record is left to check, and either newer media was stored
            // during this run or records were waiting at the start: before 3 and after 0 notifies,
            // while before 0 with no new images does not.
            if (((DbHandler.instance(applicationContext)?.getMediaNewestDateAdded() ?: 0L) > lastDateAdded && modifiedCount == 0L) ||
                (filesCountBefore > 0L && modifiedCount == 0L)
            ) {
                NotificationsUtil.sendNotification(
                    NotificationData(
                        applicationContext,
                        NotificationType.MEDIA_SCANNED,
                        applicationContext.getString(R.string.MediaAnalyzedTitle),
                        applicationContext.getString(R.string.Close),
                        NotificationRemoteMessage(
                            NotificationType.MEDIA_SCANNED.value,
                            -1L,
                            Screen.MediaCleanerScreen.route,
                        ),
                        applicationContext.getString(R.string.ViewResults))
                )
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception ends the run as a failure; finally still clears running.
            Result.Failure()
        } finally {
            _uiMediaWorkerState.update { it.copy(running = false) }
        }
        callback?.invoke()
        Run.after(1000) {
            callback = null
        }
        return result
    }

}
