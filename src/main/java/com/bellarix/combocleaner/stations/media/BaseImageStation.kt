/*
 * Holds the shared state and logic of the image stations. One MutableStateFlow of
 * BaseImageStationUiState carries the items, collage, totals, progress, scroll and preview data,
 * and every change is written as a copy update. publishItems runs a query supplied by the caller,
 * reports its progress into that state, refreshes the collage and may replace the items.
 * recalculateNumbers then derives counts and bytes, counting a group with similarImages as its
 * non-deleted children. getItemIndex and getItemAtIndex walk a similar flattened order, while
 * approvedClear deletes the selected items and then tells the four image stations to refresh.
 */
package com.bellarix.combocleaner.stations.media

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.StationBase
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

open class BaseImageStation : StationBase<CleanerResultItem>() {

    var premium: Boolean = false
    var mediaType: String = ""

    /**
     * Public and writable, so callers and subclasses can change it directly as well as read it
     * through baseImageUiState.
     */
    val _uiBaseImageState = MutableStateFlow(BaseImageStationUiState())
    val baseImageUiState: StateFlow<BaseImageStationUiState> = _uiBaseImageState.asStateFlow()


    var noResultsResId: Int = -1

    fun clearCollageItems() {
        _uiBaseImageState.update { it.copy(
            collageItems = emptyList()
        ) }
    }


    /**
     * Runs asynchronously through Run.launch, so the collage changes after this returns. itemsUpd
     * is built only to decide whether the current collage can stay. For example, a collage of 4
     * where one item is gone from newStationItems gives itemsUpd of size 3 against a fresh pick of
     * 4, so the collage is replaced.
     */
    fun updateCollageItems(newStationItems: List<MediaFile>) {
        Run.launch {
            val items = _uiBaseImageState.value.collageItems
            val ids = items.map { it.id }
            // The branch is chosen by comparing this instance with the SimilarImageStation object.
            val itemsUpd = when (this@BaseImageStation) {
                SimilarImageStation -> {
                    // For similar-images each original item may have a set of similarImages.
                    // Find the first similar image that still matches the original id and is not deleted.
                    items
                        .mapNotNull { original ->
                            // Find the container that contains an image with the same id as `original`
                            val containerStation = newStationItems
                                .filter { !it.uiState.value.deleted }
                                .firstOrNull { newStationItem ->
                                    // If this container has similarImages, check for a matching child
                                    newStationItem.similarImages.any { it.id == original.id }
                                }

                            // From that container, find the exact child image (first not deleted)
                            containerStation?.similarImages
                                ?.firstOrNull { it.id == original.id && !it.uiState.value.deleted }
                        }
                }

                else -> {
                    // For other stations just keep items that are still present in newStationItems
                    ids.mapNotNull { id ->
                        newStationItems.firstOrNull { it.id == id }
                    }
                }
            }

            // Pick up to 4 random items; for similar images take the first not deleted image of each group
            val randomItems = when (this@BaseImageStation) {
                // Shuffles the non-deleted groups, keeps 4 of them and maps each to its first
                // non-deleted child. Groups with no child left drop out, so fewer than 4 images
                // can result.
                SimilarImageStation -> {
                    newStationItems
                        .filter{!it.uiState.value.deleted}
                        .toMutableList().apply { shuffle() }.take(4)
                        .mapNotNull { it.similarImages.firstOrNull { !it.uiState.value.deleted } }
                }

                else -> {
                    newStationItems
                        .filter{!it.uiState.value.deleted}
                        .toMutableList().apply { shuffle() }.take(4)
                }
            }

            // Keep the current collage while none of its items are deleted and the new pick has the same size
            if (items.isNotEmpty() && itemsUpd.none{it.uiState.value.deleted} && randomItems.size == itemsUpd.size && randomItems.isNotEmpty()) return@launch

            // A new random pick replaces the collage whenever the keep condition above fails,
            // including when the new list is empty.
            _uiBaseImageState.update { it.copy(collageItems = randomItems) }
        }

    }

    /**
     * Resets the whole UI state to its defaults after the base reset, including items, collage and
     * totals.
     */
    override fun startOver(){
        super.startOver()
        _uiBaseImageState.value = BaseImageStationUiState()
    }

    /**
     * Items are cleared only when the previous run was stopped. mustStop is then cleared so the
     * next run can proceed.
     */
    override fun prepare() {
        if(mustStop){
            _uiBaseImageState.update { it.copy(items = emptyList()) }
        }
        mustStop = false
        updateStatus(StationStatus.IDLE)
    }

    fun getRemovedCount(): Int{
        return _uiBaseImageState.value.removedCount
    }

    val bytes: Long
        get() = _uiBaseImageState.value.bytes

    val selectedCount: Int
        get() = currentSelectedCount()

    /**
     * Empty here; stations override it to run their own query, for example through publishItems.
     */
    open fun update(){
    }

    /**
     * The common end of update() for the stations that list single photos: zero-byte files are
     * dropped, the collage follows the new list, and the item list is only replaced while no media
     * station is active (as SimilarImageStation does).
     */
    protected fun publishItems(query: ((Long, Long) -> Unit) -> List<MediaFile>?) {
        // Returns at once while a scan is STARTED, so a second call cannot run a query in
        // parallel.
        if (!shouldUpdate()) return
        // Progress is reset before the query starts reporting through the callback below.
        _uiBaseImageState.update { it.copy(processingElements = -1, elementsLeft = 0) }
        updateStatus(StationStatus.STARTED)
        // The query calls this callback with (idx, allElements), and each call stores those values
        // as elementsLeft and processingElements.
        val found = query { idx, allElements ->
            _uiBaseImageState.update { it.copy(processingElements = allElements, elementsLeft = idx) }
        }
        // A null result or a stopping activity puts the station back to IDLE and leaves items and
        // collage as they were.
        if (found == null || DemoApp.ActivityIsStopping) {
            updateStatus(StationStatus.IDLE)
            return
        }
        // The filter has a side effect: each zero-byte file is deleted through delete(false) and
        // then left out.
        val items = found.filter {
            if (it.bytes == 0L) {
                it.delete(false)
                return@filter false
            }
            true
        }
        updateCollageItems(items)
        if (MediaStation.mediaUiState.value.activeMediaStation == MediaStationType.NONE) {
            _uiBaseImageState.update { it.copy(items = items) }
            recalculateNumbers()
        }
        // The status becomes FINISHED even when the item list was not replaced.
        updateStatus(StationStatus.FINISHED)
    }

    /**
     * The text uses the total count and the bytes field, not the selected values. A count of 1
     * gives OnePhoto plus the size, a count of 3 gives PhotosCount with 3, and 0 gives
     * NoFilesFound.
     */
    private fun generateResultInfo() {
        val count = _uiBaseImageState.value.count
        val selectedBytes = _uiBaseImageState.value.bytes
        updateResultInfo(
            when {
                count == 1 -> DemoApp.getResString(R.string.OnePhoto) + " " + selectedBytes.toBytesString()
                count > 0 -> DemoApp.getResString(R.string.PhotosCount, count) + " " + selectedBytes.toBytesString()
                else -> DemoApp.getResString(R.string.NoFilesFound)
            }
        )
    }

    open fun recheckAvailability(){
        recalculateNumbers()
    }

    /**
     * Runs asynchronously. Example: item A (2 MB, selected) plus group G with child c1 (1 MB,
     * selected) and c2 deleted gives bytes 3 MB, count 2, selected bytes 3 MB and selected count
     * 2. A group counts only its non-deleted children, never itself.
     */
    fun recalculateNumbers() {
        Run.launch {
            val items = _uiBaseImageState.value.items.filter{!it.uiState.value.deleted}

            //calculate bytes
            val b = items.fold(0L) { acc, i ->
                val childrenSize =
                    if (i.similarImages.isNotEmpty()) i.similarImages.filter { !it.uiState.value.deleted }
                        .fold(0L) { acc2, child -> acc2 + child.bytes }
                    else i.bytes

                acc + childrenSize
            }
            val selectedBytes = items.fold(0L) { acc, i ->
                val childrenSize = if (i.similarImages.isNotEmpty()) {
                    i.similarImages.filter { !it.uiState.value.deleted }.filter { it.uiState.value.selected }.fold(0L) { acc2, child -> acc2 + child.bytes }
                } else {
                    if(i.uiState.value.selected) i.bytes else 0L
                }

                acc + childrenSize
            }
            //calculate count
            val c = items.fold(0) { acc, i ->
                val childrenSize =
                    if (i.similarImages.isNotEmpty()) i.similarImages.filter { !it.uiState.value.deleted }.size
                    else 1

                acc + childrenSize
            }
            val selectedCount = items.fold(0) { acc, i ->
                val childrenSize =
                    if (i.similarImages.isNotEmpty()) i.similarImages.filter { !it.uiState.value.deleted }.count { it.uiState.value.selected }
                    else {
                        if(i.uiState.value.selected) 1
                        else 0
                    }

                acc + childrenSize
            }


            //set first item path
            var firstItem = items.firstOrNull() ?: MediaFile()
            firstItem.similarImages.firstOrNull { !it.uiState.value.deleted }?.let {
                firstItem = it
            }

            // Apply updates only when values actually changed
            if (_uiBaseImageState.value.bytes != b) {
                _uiBaseImageState.update { it.copy(bytes = b) }
            }
            if (_uiBaseImageState.value.count != c) {
                _uiBaseImageState.update { it.copy(count = c) }
            }
            if(currentSelectedBytes() != selectedBytes) {
                updateSelectedBytes(selectedBytes)
            }
            if(currentSelectedCount() != selectedCount) {
                updateSelectedCount(selectedCount)
            }
            // firstItemPath is only filled while empty; approvedClear blanks it so the next
            // recalculation can pick a new first item.
            if (_uiBaseImageState.value.firstItemPath == "" && firstItem.path != "") {
                _uiBaseImageState.update { it.copy(firstItemPath = firstItem.path) }
            }

            // Called at the end so the result text reads the count and bytes just written.
            generateResultInfo()
        }
    }

    /**
     * Returns the position of mFile in the flattened order, comparing with ==. A group whose
     * children are all deleted counts as one entry itself. A file that is not found also returns
     * 0, the same as the first position.
     */
    open fun getItemIndex(mFile: MediaFile): Int{
        var currentIndex = 0
        _uiBaseImageState.value.items.filter{!it.uiState.value.deleted}.forEach { i ->
            // groups with remaining similar images count their images, other items count themselves
            val finalItems = mutableListOf<MediaFile>()
            if (i.similarImages.any { !it.uiState.value.deleted })
                finalItems.addAll(i.similarImages.filter{!it.uiState.value.deleted})
            else finalItems.add(i)

            finalItems.forEach { finalItem ->
                if (finalItem == mFile) {
                    return currentIndex
                } else {
                    currentIndex++
                }
            }

        }

        return 0
    }

    /**
     * Turns a zero-based index into a one-based label, so index 0 with a count of 5 gives "1/5".
     */
    open fun getPath(index: Int): String {
        return "${(index+1)}/${_uiBaseImageState.value.count}"
    }

    /**
     * Searches only top-level items, deleted ones included, and never looks inside similarImages.
     */
    open fun getItemById(id: Long): MediaFile? {
        _uiBaseImageState.value.items.forEach{ i ->
            if(i.id == id) return i
        }
        return null
    }

    /**
     * Walks the same flattened order as getItemIndex and returns null when index is past the end.
     */
    open fun getItemAtIndex(index: Int): MediaFile? {
        var currentIndex = 0
        _uiBaseImageState.value.items.filter{!it.uiState.value.deleted}.forEach { i ->
            // groups with remaining similar images count their images, other items count themselves
            val finalItems = mutableListOf<MediaFile>()
            if(i.similarImages.any { !it.uiState.value.deleted }) {
                finalItems.addAll(i.similarImages.filter { !it.uiState.value.deleted })
            }
            else finalItems.add(i)

            finalItems.forEach { finalItem ->
                if(currentIndex == index){
                    return finalItem
                }
                currentIndex++
            }
        }

        return null
    }

    /**
     * Toggles the selection: if every item counts as selected, all become unselected, otherwise
     * all become selected. Only top-level items are set.
     */
    fun selectAll(){
        val isAllSelected = isAllSelected()
        _uiBaseImageState.value.items.forEach { i ->
            i.selected = !isAllSelected
        }
        recalculateNumbers()
    }

    /**
     * Compares against the totals last written by recalculateNumbers, which runs asynchronously
     * and may lag behind a recent change.
     */
    fun isAllSelected(): Boolean{
        return currentSelectedCount() == _uiBaseImageState.value.count
    }

    /**
     * Refreshes the collage and totals from the current items after deletions.
     */
    fun afterDelete() {
        updateCollageItems(_uiBaseImageState.value.items)
        recalculateNumbers()
    }

    /**
     * The loop runs on the caller's thread. Only selected top-level items are taken.
     */
    open fun approvedClear(progressCallBack: (Double) -> Unit) {
        updateStatus(StationStatus.CLEANING)

        _uiBaseImageState.update { it.copy(removedBytes = 0, removedCount = 0) }
        val items = _uiBaseImageState.value.items.filter { it.uiState.value.selected }
        val itemsCount = items.size.toDouble()
        for ((progressCount, item) in items.withIndex()) {
            // Stopping returns at once, leaving the status CLEANING and skipping the afterDelete
            // calls below.
            if(mustStop){
                mustStop = false
                return
            }

            if(!item.uiState.value.deleted){
                // When delete() returns true, each image station marks its own copy of the item by
                // id.
                if (item.delete()) {
                    //update all stations
                    SimilarImageStation.checkItemAsDeleted(item)
                    BadQualityImageStation.checkItemAsDeleted(item)
                    OldImageStation.checkItemAsDeleted(item)
                    BrightImageStation.checkItemAsDeleted(item)
                    //update this station
                    item.bytesString = "DELETED"


                    // Clearing firstItemPath lets the next recalculation choose a new first item
                    // in place of the deleted one.
                    _uiBaseImageState.update { it.copy(
                        firstItemPath = "",
                        removedBytes = _uiBaseImageState.value.removedBytes + item.bytes,
                        removedCount = _uiBaseImageState.value.removedCount + 1
                    )}
                }
            }

            // The divisor is one larger than the item count, so 4 items report 0.2 up to 0.8 and
            // the loop never reports 1.0.
            val progressValue = (progressCount + 1) / (1 + itemsCount)
            progressCallBack(progressValue)
        }

        // Each station refreshes its collage and totals once, after the whole loop.
        SimilarImageStation.afterDelete()
        BadQualityImageStation.afterDelete()
        OldImageStation.afterDelete()
        BrightImageStation.afterDelete()

        updateStatus(StationStatus.FINISHED)
    }

    /**
     * Finds only a top-level item with the same id; without a match nothing happens.
     */
    open fun checkItemAsDeleted(item: MediaFile) {
        getItemById(item.id)?.setDeleted()
    }

    /**
     * The totals update asynchronously after the flag is set.
     */
    open fun selectItem(item: MediaFile, selected: Boolean) {
        item.selected = selected
        recalculateNumbers()
    }

    var firstItemPath: String
        get() = _uiBaseImageState.value.firstItemPath
        set(path) {
            _uiBaseImageState.update { it.copy(firstItemPath = path) }
        }

    fun setPreviewItem(item: MediaFile){
        _uiBaseImageState.update { it.copy(previewItem = item) }
    }

    fun setScrollData(x: Int, y: Int){
        _uiBaseImageState.update { it.copy(scrollIndex = x, scrollOffset = y) }
    }

    /**
     * False only while a scan is STARTED.
     */
    fun shouldUpdate(): Boolean {
        return currentStatus() != StationStatus.STARTED
    }

    /**
     * The UI state returns to its defaults after the base teardown.
     */
    override fun onDestroyed(){
        super.onDestroyed()
        _uiBaseImageState.value = BaseImageStationUiState()
    }

    /**
     * Only currentTotal, set to -1, and the state's selectedBytes, set to 0, are reset; the other
     * totals stay as they are.
     */
    fun clearCurrentTotal() {
        _uiBaseImageState.update { it.copy(
            currentTotal = -1,
            selectedBytes = 0
        ) }
    }
}
