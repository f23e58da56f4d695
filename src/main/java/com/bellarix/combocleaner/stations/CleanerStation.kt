/*
 * Scans storage into a three-level tree (group, part, item) and deletes what the user selects.
 * startScan() runs the job classes one after another while a Timer updates progress from the
 * per-part progress fields, then publishes the non-empty groups. Each get* builder returns one
 * part, or null when that part found nothing. selectionChanged() refreshes the counts and rebuilds
 * the flat lists the UI draws. clear() goes through the hidden-cache chain first, app by app
 * through clearCache(). Each clear* method removes what it deleted from the tree, and check* then
 * drop entries whose paths were removed elsewhere.
 */
package com.bellarix.combocleaner.stations

import android.os.Environment
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.accessibility.CacheCleanerNew
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.enums.CleanerResultType
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.extensions.size
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.AppRate
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.DuplicateFilesUtil
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock

/**
 * Junk cleaner: two groups, "safe to clean" (visible cache, hidden cache, thumbnails, empty
 * folders) and "for your consideration" (downloads, duplicate files). The scan and clear bodies
 * live in the *Job / Clear* classes beside this file.
 */
object CleanerStation : StationBase<CleanerResultItem>() {
    init {
        screenRoute = Screen.CleanerScreen.route
        titleResId = R.string.Cleaner
        icon = R.drawable.ic_cleaner
        onlyForSideMenu = false
        // The last scan date outlives the process, so background scans keep their interval.
        updateLastScanDate(SharedPreferences.lastCleanerScanDate)
    }

    /**
     * Besides the base state, this holds the flat lists that genFlatResultsList() builds from the
     * tree.
     */
    private val _uiCleanerState = MutableStateFlow(CleanerStationUiState())
    val cleanerUiState: StateFlow<CleanerStationUiState> = _uiCleanerState.asStateFlow()

    val scanLock = ReentrantLock()

    // region groups
    var safeToCleanItem: CleanerResultItem? = null
    /**
     * The two top-level groups, with ids "0" and "1", contain the part items below. A part stays
     * null when its builder found nothing, and reset() sets all of them back to null.
     */
    var considerationItem: CleanerResultItem? = null
    var visibleCache: CleanerResultItem? = null
    var hiddenCache: CleanerResultItem? = null
    var thumbnails: CleanerResultItem? = null
    var emptyFolders: CleanerResultItem? = null
    var downloads: CleanerResultItem? = null
    var duplicateFiles: CleanerResultItem? = null
    /**
     * Visible and hidden cache items are built from this list, so those parts are empty until it
     * is filled.
     */
    var installedApps: List<InstalledApp> = listOf()
    // endregion

    // region progress of each scan part (0.0 .. 1.0), summed with weights by ProgressTimerTask
    var downloadsProgress = 0.0
    var duplicatesProgress = 0.0
    var emptyFolderProgress = 0.0
    var thumbnailsProgress = 0.0
    var visibleCacheProgress = 0.0
    var hiddenCacheProgress = 0.0
    var installedAppsProgress = 0.0
    // endregion

    val removedPathsList: MutableList<String> = mutableListOf()
    /**
     * checkDownloads() and checkDuplicateFiles() drop entries whose path is in this set;
     * clearPart() adds each deleted path to removedPathsList.
     */
    var removedPathsSet: Set<String> = setOf()

    val resultsActionName: String
        get() = DemoApp.getResString(R.string.Clean)

    /**
     * False when there is no hidden-cache part; empty filler items do not count.
     */
    val isHiddenCacheSelected: Boolean
        get() = hiddenCache?.uiState?.value?.items?.any { it.uiState.value.selected && !it.uiState.value.emptyItem } == true

    /**
     * A locked (premium) item is selected by a user who is not premium.
     */
    val isUnpaidActionSelected: Boolean
        get() = !MainActivity.mainActivityUiState.value.premium &&
                allItems(currentResultList()).any { it.uiState.value.selected && it.uiState.value.locked && !it.uiState.value.emptyItem }

    /**
     * Flattens the tree, each parent before its children, e.g. [group, part, file].
     */
    private fun allItems(list: List<CleanerResultItem>): List<CleanerResultItem> =
        list.flatMap { listOf(it) + allItems(it.uiState.value.items) }

    private fun externalRoot(): File = Environment.getExternalStorageDirectory()

    /**
     * Clears the tree, progress, counters and flat lists, but leaves the status and result info
     * alone; startOver() sets those.
     */
    override fun reset() {
        safeToCleanItem = null
        considerationItem = null
        visibleCache = null
        hiddenCache = null
        thumbnails = null
        emptyFolders = null
        downloads = null
        duplicateFiles = null
        installedApps = listOf()
        downloadsProgress = 0.0
        duplicatesProgress = 0.0
        emptyFolderProgress = 0.0
        thumbnailsProgress = 0.0
        visibleCacheProgress = 0.0
        hiddenCacheProgress = 0.0
        installedAppsProgress = 0.0
        removedPathsList.clear()
        removedPathsSet = setOf()
        clearProgress()
        updateResultList(emptyList())
        updateSelectedCount(0)
        updateSelectedBytes(0)
        updateCleanedCount(0)
        updateCleanedSize(0)
        _uiCleanerState.update { CleanerStationUiState() }
    }

    /**
     * mustStop is checked by the empty-folder walk, clearPart(), clearCache() and the end of
     * startScan().
     */
    override fun stop() {
        if (currentStatus() == StationStatus.STARTED || currentStatus() == StationStatus.CLEANING) mustStop = true
        super.stop()
    }

    override fun startOver() {
        reset()
        updateResultInfo("")
        updateStatus(StationStatus.IDLE)
    }

    /**
     * Returns at once; a null callback becomes a no-op, so startScan() can always call it.
     */
    override fun scan(scanFinishCallback: (() -> Unit)?) {
        Run.launch(ScanLockedAction(scanFinishCallback ?: {}))
    }

    /**
     * Runs on a worker thread while ScanLockedAction holds scanLock.
     */
    fun startScan(callBack: () -> Unit) {
        // reset() runs before STARTED, so the UI never shows old results as scanning.
        reset()
        updateStatus(StationStatus.STARTED)
        // The timer thread is not a daemon and fires every 200 ms starting at once; it must be
        // cancelled.
        val timer = Timer("CleanerStation_progressTimer", false)
        timer.scheduleAtFixedRate(ProgressTimerTask(), 0, 200)
        // finally cancels the timer even when a job throws, so the progress thread does not keep
        // running.
        try {
            LoadInstalledAppsJob()
            SaveToCleanJob()
            ForYourConsiderationJob()
        } finally {
            timer.cancel()
        }
        // A stopped scan goes back to IDLE without saving a scan date, and the callback still
        // runs.
        if (mustStop) {
            mustStop = false
            reset()
            updateStatus(StationStatus.IDLE)
            callBack()
            return
        }
        // Groups with no parts are dropped, so a scan that found nothing ends with EMPTY_RESULT.
        updateResultList(listOfNotNull(safeToCleanItem, considerationItem)
            .filter { it.uiState.value.items.isNotEmpty() }
            .sortedWith(ItemIdAscending()))
        selectionChanged()
        val now = System.currentTimeMillis()
        updateLastScanDate(now)
        SharedPreferences.lastCleanerScanDate = now
        // The result info is the total bytes of the listed groups as a size string.
        updateResultInfo(currentResultList().sumOf { it.uiState.value.bytes }.toBytesString())
        updateProgress(1.0)
        updateStatus(if (currentResultList().isEmpty()) StationStatus.EMPTY_RESULT else StationStatus.RESULTS)
        callBack()
    }

    // region group builders
    private fun groupItem(id: String, titleResId: Int): CleanerResultItem =
        CleanerResultItem.topLevelItem(0).apply {
            // The id sets the order of groups in the results list; emptyItem = false marks it as a
            // real row, not a separator.
            _uiState.update { it.copy(id = id, titleResId = titleResId, emptyItem = false) }
        }

    private fun sectionItem(titleResId: Int, type: CleanerResultType, locked: Boolean = false): CleanerResultItem =
        CleanerResultItem.midLevelItem(1).apply {
            _uiState.update { it.copy(titleResId = titleResId, type = type, locked = locked) }
        }

    /**
     * Leaf rows carry the path that the clear* methods delete and the bytes added to the cleaned
     * size.
     */
    private fun pathItem(title: String, path: String, bytes: Long, type: CleanerResultType, selected: Boolean, locked: Boolean = false): CleanerResultItem =
        CleanerResultItem.bottomLevelItem(title).apply {
            _uiState.update { it.copy(path = path, bytes = bytes, type = type, selected = selected, locked = locked) }
        }

    /**
     * Creates the "safe to clean" group and fills it with the four safe parts.
     */
    fun updateSaveToClean() {
        safeToCleanItem = groupItem("0", R.string.SafeToRemove)
        AddVisibleCacheJob()
        AddHiddenCacheJob()
        AddThumbnailsJob()
        AddEmptyFoldersJob()
    }

    /**
     * Creates the "for your consideration" group with downloads and duplicate files.
     */
    fun updateForYourConsideration() {
        considerationItem = groupItem("1", R.string.ConsiderRemoving)
        AddDownloadsJob()
        AddDuplicateFilesJob()
    }

    @JvmName("buildVisibleCache") // the part var visibleCache owns getter getVisibleCache()
    fun getVisibleCache(): CleanerResultItem? {
        // Only apps with visible cache bytes above zero are listed, and all of them start
        // selected.
        val apps = installedApps.filter { it.visibleCacheBytes > 0 }
        val items = apps.mapIndexed { idx, app ->
            visibleCacheProgress = idx / apps.size.toDouble()
            // A package whose context cannot be created gets an empty path, and the filter below
            // drops it.
            val context = try {
                DemoApp.context?.createPackageContext(app.uiState.value.packageName, 0)
            } catch (_: Exception) { null }
            // The first non-null external cache directory is the path whose contents
            // clearVisibleCache() deletes.
            val dir = context?.externalCacheDirs?.filterNotNull()?.firstOrNull()
            pathItem(app.orgTitle, dir?.path ?: "", app.visibleCacheBytes, CleanerResultType.VISIBLE_CACHE, true).apply {
                packageName = app.uiState.value.packageName
            }
        }.filter { it.uiState.value.path.isNotEmpty() }
        visibleCacheProgress = 1.0
        if (items.isEmpty()) return null
        return sectionItem(R.string.VisibleCache, CleanerResultType.VISIBLE_CACHE).apply { this.items = items }
    }

    @JvmName("buildHiddenCache") // the part var hiddenCache owns getter getHiddenCache()
    fun getHiddenCache(): CleanerResultItem? {
        // This app's own cache is left out. Hidden-cache rows have no path, are not preselected
        // and are locked (premium); clearCache() clears them through Settings.
        val ownPackage = DemoApp.packageName()
        val items = installedApps.filter { it.cacheBytes > 0 && it.uiState.value.packageName != ownPackage }
            .map { app ->
                pathItem(app.orgTitle, "", app.cacheBytes, CleanerResultType.HIDDEN_CACHE, false, true).apply {
                    packageName = app.uiState.value.packageName
                }
            }
        hiddenCacheProgress = 1.0
        if (items.isEmpty()) return null
        return sectionItem(R.string.HiddenCache, CleanerResultType.HIDDEN_CACHE, true).apply { this.items = items }
    }

    @JvmName("buildThumbnails") // the part var thumbnails owns getter getThumbnails()
    fun getThumbnails(): CleanerResultItem? {
        // Looks for a .thumbnails folder under DCIM, Pictures and Movies in external storage.
        val dirs = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES)
            .map { File(File(externalRoot(), it), ".thumbnails") }
        val items = dirs.mapIndexedNotNull { idx, dir ->
            thumbnailsProgress = idx / dirs.size.toDouble()
            // Only files directly inside are counted. A missing folder lists as null, then as
            // empty, and gives no row.
            val files = dir.listFiles()?.filter { it.isFile } ?: listOf()
            if (files.isEmpty()) null
            else pathItem(dir.path, dir.path, files.sumOf { it.length() }, CleanerResultType.THUMBNAIL, true)
        }
        thumbnailsProgress = 1.0
        if (items.isEmpty()) return null
        return sectionItem(R.string.Thumbnails, CleanerResultType.THUMBNAIL).apply { this.items = items }
    }

    @JvmName("buildEmptyFolders") // the part var emptyFolders owns getter getEmptyFolders()
    fun getEmptyFolders(): CleanerResultItem? {
        val root = externalRoot()
        val found = mutableListOf<File>()
        // A folder is empty when it holds no file at any depth; nested empty folders are listed too.
        fun isEmptyDir(dir: File): Boolean {
            // Once a stop is requested, folders count as not empty, so nothing more is added.
            if (mustStop) return false
            // An unreadable folder counts as not empty and is never listed.
            val children = dir.listFiles() ?: return false
            var empty = true
            children.forEach { child ->
                if (child.isDirectory) {
                    // All children are visited even after a non-empty one, so nested empty folders
                    // are still found. For example, with A/B empty and a file in A/C, B is listed
                    // and A is not.
                    if (!isEmptyDir(child)) empty = false
                } else empty = false
            }
            if (empty) found.add(dir)
            return empty
        }
        // Only folders below the storage root are walked, never the root itself, and the top-level
        // Android folder is skipped.
        val top = root.listFiles()?.filter { it.isDirectory && it.name != "Android" } ?: listOf()
        top.forEachIndexed { idx, dir ->
            emptyFolderProgress = idx / top.size.toDouble()
            isEmptyDir(dir)
        }
        emptyFolderProgress = 1.0
        if (found.isEmpty()) return null
        // Rows are sorted by path and carry 0 bytes.
        val items = found.sortedBy { it.path }.map { pathItem(it.path, it.path, 0, CleanerResultType.EMPTY_FOLDER, true) }
        return sectionItem(R.string.EmptyFolders, CleanerResultType.EMPTY_FOLDER).apply { this.items = items }
    }

    @JvmName("buildDownloads") // the part var downloads owns getter getDownloads()
    fun getDownloads(): CleanerResultItem? {
        // Only visible files directly in Downloads are listed, not subfolders, and none is
        // preselected.
        val files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles()?.filter { it.isFile && !it.isHidden } ?: listOf()
        val items = files.mapIndexed { idx, file ->
            downloadsProgress = idx / files.size.toDouble()
            pathItem(file.name, file.path, file.length(), CleanerResultType.DOWNLOADS, false)
        }.sortedWith(DownloadsBySizeDescending())
        downloadsProgress = 1.0
        if (items.isEmpty()) return null
        return sectionItem(R.string.Downloads, CleanerResultType.DOWNLOADS).apply { this.items = items }
    }

    @JvmName("buildDuplicateFiles") // the part var duplicateFiles owns getter getDuplicateFiles()
    fun getDuplicateFiles(): CleanerResultItem? {
        val duplicates = DuplicateFilesUtil.getDuplicateFiles(SetDuplicatesProgress)
        // Each duplicate set becomes a mid-level group titled after its main file, with one row
        // per duplicate that stores the file's hash.
        val groups = duplicates.map { duplicate ->
            CleanerResultItem.midLevelItem(duplicate.mainFile.title).apply {
                _uiState.update { it.copy(type = CleanerResultType.DUPLICATE_FILE_GROUP) }
                items = duplicate.duplicates.map { file ->
                    pathItem(file.path, file.path, file.bytes, CleanerResultType.DUPLICATE_FILE, false).apply { _uiState.update { it.copy(md5 = file.hash) } }
                }
            }
        }.sortedWith(DuplicateFilesBySizeDescending())
        // Progress during the search is reported through SetDuplicatesProgress; this marks the
        // part done.
        duplicatesProgress = 1.0
        if (groups.isEmpty()) return null
        return sectionItem(R.string.DuplicateFiles, CleanerResultType.DUPLICATE_FILE_SECTION).apply { this.items = groups }
    }
    // endregion

    // region results list
    /**
     * Refreshes counts up the tree and the selected totals, then rebuilds the flat lists.
     */
    fun selectionChanged() {
        // Descriptions are refreshed from the top-level items before their selection counts and
        // sizes are read.
        currentResultList().forEach { it.updateDescription() }
        updateSelectedCount(currentResultList().sumOf { it.uiState.value.selCount })
        updateSelectedBytes(currentResultList().sumOf { it.uiState.value.selSize })
        // all() is true on an empty list, so no results count as all selected.
        updateIsAllSelected(currentResultList().all { it.uiState.value.selected })
        genFlatResultsList()
    }

    /**
     * Walks the tree depth first; an empty item after each group draws the divider. The UI list
     * holds the groups and the children of expanded items.
     */
    fun genFlatResultsList() {
        // The full list includes every node and the separators; the UI list is filtered from it
        // below.
        val flat = mutableListOf<CleanerResultItem>()
        fun add(item: CleanerResultItem) {
            flat.add(item)
            item.uiState.value.items.forEach { add(it) }
        }
        currentResultList().forEach {
            add(it)
            flat.add(CleanerResultItem())
        }
        // Rows without a parent (groups and separators) are always shown; children only when
        // visible.
        _uiCleanerState.update { state ->
            state.copy(
                flatResultList = flat,
                flatUiList = flat.filter { it.parent == null || it.uiState.value.visible }
            )
        }
    }
    // endregion

    // region clear
    fun clear() {
        // Counters and progress are zeroed before CLEANING, so the clearing screen starts from
        // zero.
        updateCleanedCount(0)
        updateCleanedSize(0)
        clearProgress()
        updateStatus(StationStatus.CLEANING)
        CcUtils.firebaseSetCustomKeys("CleanerClearStarted", true)
        // Only when hidden-cache apps are selected is the "clearing" notification shown and the
        // Settings-driven cache clear run; otherwise the forward action runs. Both are handed
        // ClearAfterDelay.
        if (isHiddenCacheSelected) {
            NotificationsUtil.sendNotification(
                NotificationData(
                    DemoApp.context,
                    NotificationType.CACHE_CLEANER,
                    DemoApp.getResString(R.string.HiddenCacheClearTitle),
                    DemoApp.getResString(R.string.Close)
                )
            )
            Run.launch(ClearHiddenCacheAction(ClearAfterDelay))
        } else {
            Run.launch(ClearHiddenCacheForward(ClearAfterDelay))
        }
    }

    /**
     * Clears the cache of the next selected hidden-cache app through the Settings screens; the
     * result handler calls back here until none is left.
     */
    fun clearCache(callback: () -> Unit) {
        // Takes the first selected app still in the part. ClearCacheResultHandler has to remove or
        // unselect it before calling here again, or the same app is picked again.
        val item = hiddenCache?.uiState?.value?.items?.firstOrNull {
            it.uiState.value.selected && !it.uiState.value.emptyItem
        }
        // No app left, or a stop request, ends the chain by running the callback.
        if (item == null || mustStop) {
            callback()
            return
        }
        // CacheCleanerNew drives Settings for this package and reports to ClearCacheResultHandler.
        CacheCleanerNew(item.uiState.value.packageName, ClearCacheResultHandler(item, callback))
    }

    /**
     * Deletes the selected children of a part; deleted ones leave the part, an emptied part leaves
     * its group.
     */
    private fun clearPart(part: CleanerResultItem?, group: CleanerResultItem?, delete: (CleanerResultItem) -> Boolean): CleanerResultItem? {
        // A missing part stays missing.
        part ?: return null
        // The filter deletes while it selects, so the deletions happen here, in list order.
        val removed = part.uiState.value.items.filter { item ->
            if (mustStop || !item.uiState.value.selected || item.uiState.value.emptyItem) return@filter false
            delete(item).also { ok ->
                if (ok) {
                    // The path, size and count are recorded only when the delete reports success.
                    removedPathsList.add(item.uiState.value.path)
                    updateCleanedSize(currentCleanedSize() + item.uiState.value.bytes)
                    updateCleanedCount(currentCleanedCount() + 1)
                }
            }
        }
        // Rows that failed to delete stay in the part.
        part.items = part.uiState.value.items - removed.toSet()
        if (part.uiState.value.items.isEmpty()) {
            // An emptied part leaves its group and null is returned; with a null group (a
            // duplicate set) nothing is removed here.
            group?.also { it.items = it.uiState.value.items - part }
            return null
        }
        return part
    }

    /**
     * Every child is deleted, even after one fails, and the folder itself is kept. The result is
     * true only if all succeeded: an empty folder gives true, and a missing or unreadable one
     * gives false.
     */
    private fun deleteContent(dir: File): Boolean =
        dir.listFiles()?.map { it.deleteRecursively() }?.all { it } ?: false

    fun clearVisibleCache() {
        // The returned part replaces the field, so an emptied part becomes null.
        visibleCache = clearPart(visibleCache, safeToCleanItem) { deleteContent(File(it.uiState.value.path)) }
    }

    fun clearThumbs() {
        thumbnails = clearPart(thumbnails, safeToCleanItem) { deleteContent(File(it.uiState.value.path)) }
    }

    fun clearEmptyFolders() {
        // Deepest first, so a parent is empty when its turn comes.
        emptyFolders?.also { part -> part.items = part.uiState.value.items.sortedByDescending { it.uiState.value.path.length } }
        // A folder already gone counts as removed. For example, /a/b is tried before /a, since its
        // path is longer.
        emptyFolders = clearPart(emptyFolders, safeToCleanItem) { File(it.uiState.value.path).let { f -> !f.exists() || f.delete() } }
    }

    fun clearDownloads() {
        // A download that no longer exists also counts as removed.
        downloads = clearPart(downloads, considerationItem) { File(it.uiState.value.path).let { f -> !f.exists() || f.delete() } }
    }

    fun clearDuplicateFiles() {
        // The return values are ignored, so sets left with one copy stay until
        // checkDuplicateFiles() runs.
        duplicateFiles?.uiState?.value?.items?.forEach { group ->
            clearPart(group, null) { File(it.uiState.value.path).let { f -> !f.exists() || f.delete() } }
        }
    }

    /**
     * Drops files removed by another part (removedPathsSet) and groups left with a single copy.
     */
    fun checkDuplicateFiles() {
        // Does nothing when no duplicates were found.
        val section = duplicateFiles ?: return
        section.uiState.value.items.forEach { group ->
            group.items = group.uiState.value.items.filter { it.uiState.value.path !in removedPathsSet }
        }
        // A set with one copy left is no longer a duplicate: three copies with two deleted drops
        // the set.
        section.items = section.uiState.value.items.filter { it.uiState.value.items.size > 1 }
        // An empty section leaves the consideration group, and the field becomes null.
        if (section.uiState.value.items.isEmpty()) {
            considerationItem?.also { it.items = it.uiState.value.items - section }
            duplicateFiles = null
        }
    }

    /**
     * Drops downloads whose paths were removed through another part, and removes the part when it
     * is emptied.
     */
    fun checkDownloads() {
        val part = downloads ?: return
        part.items = part.uiState.value.items.filter { it.uiState.value.path !in removedPathsSet }
        if (part.uiState.value.items.isEmpty()) {
            considerationItem?.also { it.items = it.uiState.value.items - part }
            downloads = null
        }
    }

    /**
     * Asks for a rating once enough bytes were cleaned since the last prompt.
     */
    fun rateApp() {
        // The prompt needs strictly more than the setting; the counter is reset to 0 before the
        // prompt.
        if (SharedPreferences.rateAppAfterCleanerCleaned > SharedPreferences.rateAppAfterCleanerCleanedSetting) {
            SharedPreferences.rateAppAfterCleanerCleaned = 0
            AppRate.rate()
        }
    }
    // endregion
}
