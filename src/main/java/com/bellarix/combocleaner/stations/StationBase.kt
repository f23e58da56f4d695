/*
 * Keeps the observable state of one cleaning station in two state flows: one for status, progress
 * and cleaning totals, and one for the result list and selection. The UI sees read-only views of
 * both flows. The update methods replace the current snapshot with a modified copy, and the
 * current accessors read the latest snapshot. prepare runs reset and clears the stop flag, stop
 * returns a station with results to idle, and onDestroyed drops the result list.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.entities.CurrentItem
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.utils.CcUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * The base scan, startOver and reset do nothing, so a subclass supplies the actual scan work.
 */
open class StationBase<CleanerItemType : CleanerResultItem> : IStation {
    /**
     * Stop flag for a running scan to poll. It is cleared by prepare and onDestroyed.
     */
    var mustStop = false

    /**
     * Every change goes through update with copy, so collectors of baseUiState receive each new
     * snapshot.
     */
    private val _uiState = MutableStateFlow(StationUiState())
    override val baseUiState: StateFlow<StationUiState> = _uiState.asStateFlow()

    private val _uiResultsState = MutableStateFlow(StationResultsUiState<CleanerItemType>())
    val resultsUiState: StateFlow<StationResultsUiState<CleanerItemType>> = _uiResultsState.asStateFlow()

    override var screenRoute: String = ""
    override var onlyForSideMenu: Boolean = true
    override var icon = R.drawable.ic_combo_cleaner
    override var titleResId = R.string.EmptyString

    open fun reset() {
    }

    override fun prepare() {
        reset()
        mustStop = false
    }

    override fun startOver(){}

    /**
     * Only a status of FINISHED, EMPTY_RESULT or RESULTS goes back to IDLE with the result text
     * cleared. Any other status is left as it is, and mustStop is not set here.
     */
    override fun stop() {
        val status = currentStatus()
        if (status == StationStatus.FINISHED ||
            status == StationStatus.EMPTY_RESULT ||
            status == StationStatus.RESULTS) {
            updateStatus(StationStatus.IDLE)
            updateResultInfo("")
        }
    }

    override fun onDestroyed() {
        // Assigns the var field on the current snapshot instead of using update, so the flow emits
        // no new value and the selection counts keep their values.
        _uiResultsState.value.resultList = emptyList()
        mustStop = false
    }

    override fun scan(onFinished: (() -> Unit)?) {
    }

    fun currentCurrentStatusResId(): Int {
        return _uiState.value.currentStatusResId
    }

    fun currentProgress(): Double {
        return _uiState.value.progress
    }

    fun currentStatus(): StationStatus {
        return _uiState.value.status
    }

    fun currentResultInfo(): String {
        return _uiState.value.resultInfo
    }

    fun currentLastScanDate(): Long {
        return _uiState.value.lastScanDate
    }

    fun currentCleanedCount(): Int {
        return _uiState.value.cleanedCount
    }

    fun currentCleanedSize(): Long {
        return _uiState.value.cleanedSize
    }

    fun currentCurrentItem(): CurrentItem {
        return _uiState.value.currentItem
    }

    fun currentResultList(): List<CleanerItemType> {
        return _uiResultsState.value.resultList
    }

    fun currentSelectedCount(): Int {
        return _uiResultsState.value.selectedCount
    }

    fun currentSelectedBytes(): Long {
        return _uiResultsState.value.selectedBytes
    }

    fun currentIsAllSelected(): Boolean {
        return _uiResultsState.value.isAllSelected
    }

    /**
     * Reads lastScanDate as epoch milliseconds. A scan 90 000 ms ago checked against one minute
     * gives 90 s > 60 s, which is true. The default date of 0 makes any ordinary duration count as
     * older.
     */
    fun isLastScanOlderThan(duration: Duration): Boolean {
        return (System.currentTimeMillis() - _uiState.value.lastScanDate).milliseconds > duration
    }

    val resultList: List<CleanerItemType>
        get() = _uiResultsState.value.resultList

    fun updateResultList(d: List<CleanerItemType>) {
        _uiResultsState.update { currentState ->
            currentState.copy(resultList = d)
        }
    }

    fun updateSelectedCount(value: Int) {
        _uiResultsState.update { currentState ->
            currentState.copy(selectedCount = value)
        }
    }

    fun updateSelectedBytes(value: Long) {
        _uiResultsState.update { currentState ->
            currentState.copy(selectedBytes = value)
        }
    }

    fun updateIsAllSelected(value: Boolean) {
        _uiResultsState.update { currentState ->
            currentState.copy(isAllSelected = value)
        }
    }

    fun updateCurrentStatusResId(value: Int) {
        _uiState.update { currentState ->
            currentState.copy(currentStatusResId = value)
        }
    }

    /**
     * Passes the new status to CcUtils.firebaseSetCustomKeys before storing it. The key is the
     * class simple name, or the title resource id as text when the class has none.
     */
    fun updateStatus(s: StationStatus) {
        CcUtils.firebaseSetCustomKeys(
            this::class.simpleName ?: titleResId.toString(),
            s.toString()
        )
        _uiState.update { currentState ->
            currentState.copy(status = s)
        }
    }

    fun updateResultInfo(d: String) {
        _uiState.update { currentState ->
            currentState.copy(resultInfo = d)
        }
    }

    fun updateLastScanDate(value: Long) {
        _uiState.update { currentState ->
            currentState.copy(lastScanDate = value)
        }
    }

    /**
     * With nothing selected, progress keeps its value. Otherwise 3 cleaned of 12 selected gives
     * 0.25. This path skips the checks in updateProgress, so it can lower progress or push it
     * above 1.0.
     */
    fun updateCleanedCount(value: Int) {
        // Progress follows the share of selected items cleaned so far
        val progress = if (_uiResultsState.value.selectedCount == 0) {
            _uiState.value.progress
        } else {
            (value.toDouble() / _uiResultsState.value.selectedCount.toDouble())
        }
        _uiState.update { currentState ->
            currentState.copy(
                progress = progress,
                cleanedCount = value
            )
        }
    }

    fun updateCleanedSize(value: Long) {
        _uiState.update { currentState ->
            currentState.copy(cleanedSize = value)
        }
    }

    fun updateExtraBoolean(value: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(extraBoolean = value)
        }
    }

    fun updateNoInternet(value: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(noInternet = value)
        }
    }

    val resultInfo: String
        get() = _uiState.value.resultInfo

    fun updateProgress(value: Double) {
        // Progress only rises here: at 0.4, a value of 0.3 is ignored and 0.6 is stored. The value
        // is not capped, and once progress exceeds 1.0 later calls change nothing, so
        // clearProgress is needed to bring it back down.
        if (_uiState.value.progress < value && _uiState.value.progress <= 1.0) {
            _uiState.update { currentState ->
                currentState.copy(progress = value)
            }
        }
    }

    fun clearProgress() {
        _uiState.update {
            it.copy(progress = 0.0)
        }
    }
    fun updateCurrentItem(d: CurrentItem) {
        _uiState.update {
            it.copy(currentItem = d)
        }
    }
}
