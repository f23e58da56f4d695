/*
 * Finds groups of similar images and manages them in the shared image UI state. update asks the
 * database handler for similar media and reports its progress into that state. It deletes files
 * with zero bytes, keeps only groups of two or more images, and wraps each group in a new
 * MediaFile whose id is the group id. The lookup, index and path methods work inside the preview
 * item's group and count only images not marked deleted. approvedClear deletes the selected
 * images, reports each one to three other image stations, and then marks groups with one or fewer
 * live images as deleted.
 */
package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.utils.ToastHelper
import kotlinx.coroutines.flow.update

object SimilarImageStation : BaseImageStation() {

    init {
        titleResId = R.string.SimilarStationTitle
        noResultsResId = R.string.NoSimilarPhotosFound
        mediaType = "sim"
    }

    override fun update() {
        if (!shouldUpdate()) return
        // Resets the progress counters before the query runs; the callback then fills them with
        // the total and the current index.
        _uiBaseImageState.update {
            it.copy(
                processingElements = -1,
                elementsLeft = 0
            )
        }
        updateStatus(StationStatus.STARTED)
        DemoApp.dbHandler()?.getSimilarMedias(progressCallback = { idx: Long, allElements: Long ->
            _uiBaseImageState.update {
                it.copy(
                    processingElements = allElements,
                    elementsLeft = idx
                )
            }
        })?.let { it ->
            if (DemoApp.ActivityIsStopping) {
                // If the activity is stopping when the result arrives, the result is dropped and
                // the station returns to IDLE without changing its items.
                updateStatus(StationStatus.IDLE)
                return
            }
            // Files without content are removed; the rest are grouped by similarity group
            val groupedLists = it.asSequence().filter {
                if (it.bytes == 0L) {
                    // Zero-byte files are deleted during the filter itself, so they never reach a
                    // group.
                    it.delete(false)
                    return@filter false
                }
                true
            }
                .groupBy { it.simGroupId }
                .filter { it.value.size > 1 }
                .map {
                    val mainFile = MediaFile()
                    // The new parent takes the group id as its own id; its images are unselected
                    // and sorted newest first by modification date.
                    mainFile.id = it.value.first().simGroupId!!
                    it.value.forEach { it.selected = false }
                    mainFile.similarImages = it.value.sortedByDescending { it.modificationDate }
                    mainFile
                }.sortedByDescending { it.similarImages.orEmpty().size }
            updateCollageItems(groupedLists)
            // Items and numbers are replaced only when no media station is active; the collage
            // items are updated in every case.
            if (MediaStation.mediaUiState.value.activeMediaStation == MediaStationType.NONE) {
                _uiBaseImageState.update { it.copy(items = groupedLists) }
                recalculateNumbers()
            }
            updateStatus(
                if (!DemoApp.ActivityIsStopping) {
                    StationStatus.FINISHED
                } else StationStatus.IDLE
            )
        }
    }

    override fun checkItemAsDeleted(item: MediaFile) {
        val itemById = getItemById(item.id) ?: return
        itemById.setDeleted()
        _uiBaseImageState.value.items.forEach {
            // A group left with at most one live image no longer holds a pair, so it is marked
            // deleted as well.
            if (it.similarImages.orEmpty().count { !it.uiState.value.deleted } <= 1) {
                it.setDeleted()
            }
        }
    }

    override fun getItemAtIndex(idx: Int): MediaFile? {
        val notDeleted = getMainItem(_uiBaseImageState.value.previewItem)?.similarImages
            ?.filter { !it.uiState.value.deleted } ?: return null
        // An index past the live images gives null, as does a preview item with no live group.
        return if (notDeleted.size > idx) notDeleted[idx] else null
    }

    override fun getItemById(idx: Long): MediaFile? {
        return _uiBaseImageState.value.items.firstOrNull {
            // Groups already marked deleted are skipped, so their images are not found here.
            !it.uiState.value.deleted && it.similarImages.orEmpty().any { similar -> similar.id == idx }
        }?.similarImages.orEmpty().firstOrNull { it.id == idx }
    }

    override fun getItemIndex(mFile: MediaFile): Int {
        // Falls back to 0 when the file is in no live group. Counts live images only, as
        // getItemAtIndex does.
        return getMainItem(mFile)?.similarImages?.filter { !it.uiState.value.deleted }?.indexOf(mFile) ?: 0
    }

    fun getMainItem(item: MediaFile) = (_uiBaseImageState.value.items.firstOrNull {
        !it.uiState.value.deleted && it.similarImages.orEmpty().any { it.id == item.id }
    })
    override fun getPath(idx: Int): String {
        val mainItem = getMainItem(_uiBaseImageState.value.previewItem) ?: return ""
        // Gives a one-based position over the live images: idx 0 in a group with 3 live images
        // gives "1/3".
        return "${idx + 1}/${mainItem.similarImages.orEmpty()
            .filter{ !it.uiState.value.deleted }.count()}"
    }

    override fun recheckAvailability() {
        recalculateNumbers()
    }

    override fun selectItem(item: MediaFile, selected: Boolean) {
        // Selecting needs the selected live count plus one to stay below the live count. With 4
        // live images and 2 selected, 3 < 4 allows it; with 3 selected, 4 < 4 fails and a toast is
        // shown instead.
        if (selected) {
            val mainFile =
                getMainItem(item) ?: return
            // At least one image of a group has to stay unselected
            if (mainFile.similarImages.orEmpty().count { !it.uiState.value.deleted && it.uiState.value.selected } + 1 < mainFile.similarImages.orEmpty().count{ !it.uiState.value.deleted }) {
                item.selected = true
            } else {
                ToastHelper.showToast(R.string.CantSelectAllSimilarImages)
                return
            }
        } else {
            item.selected = false
        }
        recalculateNumbers()
    }

    override fun approvedClear(progressCallBack: (Double) -> (Unit)) {
        updateStatus(StationStatus.CLEANING)
        _uiBaseImageState.update { it.copy(
            removedBytes = 0,
            removedCount = 0
        ) }
        // Counts every selected image, deleted or not; idx also advances for each of them, so the
        // progress ends at 1.0 when the loop finishes.
        val selected = _uiBaseImageState.value.items.sumOf {
            it.similarImages.orEmpty().filter { it.uiState.value.selected }.count()
        }
        var idx = 0
        _uiBaseImageState.value.items.forEach {
            it.similarImages.orEmpty().filter { it.uiState.value.selected }.forEach { item ->
                if (mustStop) {
                    // Clears the stop flag and returns at once, which skips the group pruning, the
                    // collage update and the FINISHED status.
                    mustStop = false
                    return
                }
                if (!item.uiState.value.deleted) {
                    if (item.delete()) {
                        // A successful delete is passed on to the other image stations so they
                        // mark the same file as deleted.
                        BadQualityImageStation.checkItemAsDeleted(item)
                        OldImageStation.checkItemAsDeleted(item)
                        BrightImageStation.checkItemAsDeleted(item)
                        item.bytesString = "DELETED"
                        _uiBaseImageState.update {
                            it.copy(
                                info = "",
                                removedBytes = it.removedBytes + item.bytes,
                                removedCount = it.removedCount + 1
                            )
                        }
                    }
                }
                idx += 1
                progressCallBack((idx).toDouble() / selected.toDouble())
            }

        }
        // Same pruning as checkItemAsDeleted: groups left with one or no live image are marked
        // deleted.
        _uiBaseImageState.value.items.forEach {
            if (it.similarImages.orEmpty().count { !it.uiState.value.deleted } <= 1) {
                it.setDeleted()
            }
        }
        updateCollageItems(_uiBaseImageState.value.items)
        recalculateNumbers()
        updateStatus(StationStatus.FINISHED)
    }
}
