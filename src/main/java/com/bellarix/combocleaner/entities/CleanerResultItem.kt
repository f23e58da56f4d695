/*
 * Models one node in a tree of cleaner scan results. Each node keeps all of its displayable state
 * in one immutable CleanerResultItemUiState inside a MutableStateFlow, so every state change
 * copies and replaces that value, and observers of uiState see it. The companion builds nodes with
 * fixed roles. Children live in the state's items list, and a child's parent link is set only when
 * the parent runs updateDescription. User input enters through clicked, which either toggles
 * expansion or calls changeSelection; changeSelection applies the rules for the node's type and
 * then refreshes counts, sizes and descriptions from this node up to the root.
 */
package com.bellarix.combocleaner.entities

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.CleanerResultType
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.utils.ToastHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

open class CleanerResultItem() {
    /**
     * Public backing flow: the accessors and the selection code of other nodes in the tree write
     * this node's state directly through it.
     */
    val _uiState = MutableStateFlow(CleanerResultItemUiState())
    val uiState : StateFlow<CleanerResultItemUiState> = _uiState.asStateFlow()

    companion object {
        // region getInstances
        fun midLevelItem(iTitle: String): CleanerResultItem {
            // Selectable section that starts collapsed; an empty title marks it as an emptyItem
            // placeholder, which is left out of selection counts.
            return CleanerResultItem().apply {
                _uiState.update {
                    it.copy(
                        selectable = true,
                        title = iTitle,
                        emptyItem = (iTitle == ""),
                        locked = false,
                        expanded = false,
                        type = CleanerResultType.SECTION,
                        expandable = true,
                    )
                }
            }
        }
        // Same section role, but identified by level instead of a title, and never a placeholder.
        fun midLevelItem(level: Int): CleanerResultItem {
            return CleanerResultItem().apply {
                _uiState.update {
                    it.copy(
                        selectable = true,
                        level = level,
                        emptyItem = false,
                        locked = false,
                        expanded = false,
                        type = CleanerResultType.SECTION,
                        expandable = true,
                    )

                }
            }
        }
        // Leaf path node; because it is not expandable, a click toggles its selection.
        fun bottomLevelItem(iTitle: String): CleanerResultItem {
            return CleanerResultItem().apply {
                _uiState.update {
                    it.copy(
                        selectable = true,
                        title = iTitle,
                        emptyItem = (iTitle == ""),
                        locked = false,
                        expanded = false,
                        type = CleanerResultType.PATH,
                        expandable = false,
                    )
                }
            }
        }
        // Root node: it starts expanded and cannot be selected or collapsed. A click on it still
        // reaches changeSelection, which only resets selCount and refreshes descriptions.
        fun topLevelItem(level: Int): CleanerResultItem {
            return CleanerResultItem().apply {
                _uiState.update {
                    it.copy(
                        selectable = false,
                        level = level,
                        emptyItem = false,
                        locked = false,
                        expanded = true,
                        type = CleanerResultType.SECTION,
                        expandable = false,
                    )
                }
            }
        }
        // endregion getInstances
    }

    // region var
    var parent: CleanerResultItem? = null
    // endregion var

    // region func
    // region change selection
    private fun changeSelectionForDuplicate(iSelected: Boolean) {
        if (iSelected) {
            // Without a parent, a request to select changes nothing.
            if (this.parent!= null) {
                // At least one copy in each duplicate group must stay unselected. This uses the
                // parent's selCount from its last refresh: in a group of 3 files with 1 selected,
                // 1+1<3 allows the selection; with 2 selected, 3<3 fails and a toast is shown
                // instead.
                if (this.parent!!.uiState.value.selCount + 1 <
                    this.parent!!.uiState.value.items.count { (!it.uiState.value.emptyItem)}) {
                    _uiState.update { it.copy(selected = true) }
                } else {
                    showCantSelectToast()
                }
            }
        } else {
            _uiState.update { it.copy(selected = false) }
        }
    }
    private fun changeSelectionForDuplicateGroup(iSelected: Boolean) {
        _uiState.update { it.copy(selected = iSelected) }
        // uncheck first selected item in group
        _uiState.value.items.filter { (!it.uiState.value.emptyItem) }
            .forEachIndexed { index, item -> item._uiState.update { it.copy(selected = if ((_uiState.value.selected) && (index == 0)) false else _uiState.value.selected) } }
    }
    private fun changeSelectionForDuplicateSection(iSelected: Boolean) {
        _uiState.update { it.copy(selected = iSelected) }
        // Cascades into each non-empty group, so every group keeps its first file unselected.
        _uiState.value.items.filter { !it.uiState.value.emptyItem }
            .forEach { it.changeSelectionForDuplicateGroup(_uiState.value.selected) }
    }
    private fun changeSelectionForEmptyFolder(iSelected: Boolean) {
        _uiState.update { it.copy(selected = iSelected) }
        // When the parent has a different type, this folder heads its own subtree and passes its
        // state to its direct children. Otherwise the folders sit as siblings in one flat list and
        // are related by path.
        if (this.parent?.uiState?.value?.type != _uiState.value.type) {
            this._uiState.value.items.forEach { it._uiState.update {  it.copy(selected = _uiState.value.selected)}}
        } else {
            if (_uiState.value.selected) {
                this.parent?.uiState?.value?.items?.filter {
                    // Selecting marks every sibling nested under this path. The trailing "/" keeps
                    // "/a/bc" from matching "/a/b".
                    it.uiState.value.path.startsWith(_uiState.value.path + "/")
                }?.forEach {
                    it._uiState.update { it.copy(selected = _uiState.value.selected, selCount = if (_uiState.value.selected) 1 else 0, selSize = if (_uiState.value.selected) it.bytes else 0) }
                }
            } else {
                this.parent?.uiState?.value?.items?.filter {
                    // Deselecting clears every sibling that is an ancestor of this folder, since
                    // such an ancestor can no longer be fully selected.
                    _uiState.value.path.startsWith(it.uiState.value.path + "/")
                }?.forEach {
                    it._uiState.update { it.copy(selected = _uiState.value.selected, selCount = if (_uiState.value.selected) 1 else 0, selSize = if (_uiState.value.selected) it.bytes else 0) }
                }
            }
        }
    }
    // endregion change selection
    private fun setDescriptions(iDescriptions: List<String>) {
        // Fills at most four slots in order. Missing entries become empty strings, and entries
        // past the fourth are ignored.
        _uiState.update { it.copy(
            descriptionItem0 = if (iDescriptions.isNotEmpty()) iDescriptions[0] else "",
            descriptionItem1 = if (iDescriptions.size > 1) iDescriptions[1] else "",
            descriptionItem2 = if (iDescriptions.size > 2) iDescriptions[2] else "",
            descriptionItem3 = if (iDescriptions.size > 3) iDescriptions[3] else "",
        ) }
    }
    private fun showCantSelectToast() {
        ToastHelper.showToast(R.string.CantSelectAllDuplicates)
    }
    private fun updateDisplayAsHeader() {
        // getDepth reports 0 for both the root and its direct children, so only those nodes can
        // show as headers, and only while they are expanded and have children.
        _uiState.update { it.copy(displayAsHeader =
        (_uiState.value.items.isNotEmpty() && _uiState.value.expanded && (this@CleanerResultItem.getDepth() < 1))
        ) }
    }
    // endregion func

    // region callbacks
    fun changeSelection() {
        // Unselectable nodes skip the toggle, but still run the count reset and the refresh below.
        if (uiState.value.selectable) {
            when (uiState.value.type) {
                CleanerResultType.DUPLICATE_FILE -> changeSelectionForDuplicate(!_uiState.value.selected)
                CleanerResultType.DUPLICATE_FILE_GROUP -> changeSelectionForDuplicateGroup(!_uiState.value.selected)
                CleanerResultType.DUPLICATE_FILE_SECTION -> changeSelectionForDuplicateSection(!_uiState.value.selected)
                CleanerResultType.EMPTY_FOLDER -> changeSelectionForEmptyFolder(!this@CleanerResultItem.uiState.value.selected)
                else -> {
                    // Default rule: toggle this node and copy the new value to its children and
                    // grandchildren, and no deeper.
                    this@CleanerResultItem._uiState.update { it.copy(selected = !it.selected) }
                    this@CleanerResultItem.uiState.value.items.forEach {
                        it._uiState.update { it.copy(selected = this@CleanerResultItem.uiState.value.selected) }
                        it.uiState.value.items.forEach {
                            it._uiState.update { it.copy(selected = this@CleanerResultItem.uiState.value.selected) }
                        }
                    }
                }
            }
        }
        // Counts this node as 1 item of its own size; for a node with children, updateDescription
        // below replaces these with aggregates.
        _uiState.update { it.copy(selCount = if (_uiState.value.selected) 1 else 0,
            selSize = if (_uiState.value.selected) it.bytes else 0
        ) }

        // refresh descriptions up through the hierarchy
        var parentItem: CleanerResultItem? = this@CleanerResultItem
        // Each updateDescription call also recurses through that node's whole subtree, so
        // ancestors are recomputed from fresh child totals.
        while (parentItem != null) {
            parentItem.updateDescription()
            parentItem = parentItem.parent
        }
    }
    fun clicked() {
        if (_uiState.value.expandable) {
            _uiState.update { it.copy(expanded = !it.expanded) }
            // Collapsing also collapses and hides the grandchildren, so on reopening the children
            // show with their sub-items closed.
            if ( !_uiState.value.expanded) {
                _uiState.value.items.forEach { item_ ->
                    item_.uiState.value.items.forEach {
                        it._uiState.update { it.copy(
                            expanded = false,
                            visible = false,
                            ) }
                    }
                }
            }
            // Direct children are shown or hidden to match the new expanded flag.
            _uiState.value.items.forEach {
                it._uiState.update { it.copy(
                    visible = _uiState.value.expanded,
                    ) }
            }
        } else {
            changeSelection()
        }
    }

    fun getDepth(): Int {
        // walk up the parent chain
        var level = -1
        var parentItem = this.parent
        while (parentItem != null) {
            level++
            parentItem = parentItem.parent
        }
        // A node with no parent would get -1 here, so the root and its direct children both report
        // 0.
        if (level < 0) level = 0
        return level
    }

    /**
     * Every accessor below reads and writes a field of the current state value; a setter publishes
     * a new copy of the state.
     */
    var bytes: Long
        get() = _uiState.value.bytes
        set(iBytes) {
            _uiState.update { it.copy(bytes = iBytes) }
        }
    var id: String
        get() = _uiState.value.id
        set(id) {
            _uiState.update { it.copy(id = id) }
        }
    var items: List<CleanerResultItem>
        get() = _uiState.value.items
        set(items) {
            // Assigning items does not link their parent references; updateDescription does that.
            _uiState.update { it.copy(items = items) }
        }
    var locked: Boolean
        get() = _uiState.value.locked
        set(iLocked) {
            _uiState.update { it.copy(locked = iLocked) }
        }
    var md5: String
        get() = _uiState.value.md5
        set(md5) {
            _uiState.update { it.copy(md5 = md5) }
        }
    var notificationsDisabled: Boolean
        get() = _uiState.value.notificationsDisabled
        set(iNotificationsDisabled) {
            _uiState.update { it.copy(notificationsDisabled = iNotificationsDisabled) }
        }

    var packageName: String
        get() = _uiState.value.packageName
        set(packageName) {
            _uiState.update { it.copy(packageName = packageName) }
        }
    var path: String
        get() = _uiState.value.path
        set(path) {
            _uiState.update { it.copy(path = path) }
        }
    var selected: Boolean
        get() = _uiState.value.selected
        set(iSelected) {
            _uiState.update { it.copy(selected = iSelected) }
        }
    var title: String
        get() = _uiState.value.title
        set(title) {
            _uiState.update { it.copy(title = title) }
        }
    var type: CleanerResultType
        get() = _uiState.value.type
        set(type) {
            _uiState.update { it.copy(type = type) }
        }

    fun updateDescription() {
        updateDisplayAsHeader()
        if (_uiState.value.items.isNotEmpty()) {
            // Counts direct children only, leaving out empty placeholders.
            var selCount = _uiState.value.items.count({ (it.uiState.value.selected && !it.uiState.value.emptyItem) })
            var totalCount = _uiState.value.items.count({ (!it.uiState.value.emptyItem) })
            when (_uiState.value.type) {
                // A group reads as selected when all but one file are selected, which matches the
                // duplicate rule: with 3 files and 2 selected, 2+1==3.
                CleanerResultType.DUPLICATE_FILE_GROUP -> _uiState.update { it.copy(selected = selCount + 1 == totalCount) }
                CleanerResultType.DUPLICATE_FILE_SECTION -> {
                    // A section is selected when all of its groups are. The counts are then
                    // recomputed over the files in the groups, so the description shows files
                    // rather than groups.
                    _uiState.update { it.copy(selected = selCount == totalCount) }
                    selCount = 0
                    _uiState.value.items.forEach { selCount += it.uiState.value.items.count({ (it.uiState.value.selected && !it.uiState.value.emptyItem) }) }
                    totalCount = 0
                    _uiState.value.items.forEach { totalCount += it.uiState.value.items.count({ (!it.uiState.value.emptyItem) }) }
                }
                else -> _uiState.update { it.copy(selected = selCount == totalCount) }
            }

            var selCount_ = 0
            var selSize_ = 0L
            // Relinks each child, gives it an id built from this id, its index and the current
            // time (so ids change on every refresh), sets its visibility from expanded, and
            // refreshes it before its totals are read.
            _uiState.value.items.forEachIndexed { index, item ->
                item.parent = this@CleanerResultItem
                item._uiState.update { it.copy(
                    id = "${_uiState.value.id}_${index}_${System.currentTimeMillis()}",
                    visible = _uiState.value.expanded,
                    ) }
                item.updateDescription()
                // Empty placeholder items are left out of the selected totals, though their bytes
                // still count in the sum below.
                if (!item.uiState.value.emptyItem) {
                    selCount_ += item.uiState.value.selCount
                    selSize_ += item.uiState.value.selSize
                }
            }
            // Summed after the children are updated, so a group's files reach its section.
            _uiState.update { it.copy(
                bytes = _uiState.value.items.sumOf { it.uiState.value.bytes },
                selCount = selCount_,
                selSize = selSize_,
            ) }

            if (parent != null) { // set up messages if there is not top level object
                // The slot order depends on size: with bytes it is selected size, total size,
                // selected count, total count; without bytes only the two counts remain, and they
                // move to slots 0 and 1.
                val descriptions = mutableListOf<String>()
                // Example: 2 of 5 children selected gives "2/5"; with a nonzero size this becomes
                // "<selected size>/<total size>  - 2/5".
                _uiState.update { it.copy(description = "$selCount/$totalCount") }
                if (_uiState.value.bytes > 0L) {
                    descriptions.add(_uiState.value.selSize.toBytesString())
                    descriptions.add(_uiState.value.bytes.toBytesString())
                    _uiState.update { it.copy(description = "${it.selSize.toBytesString()}/${it.bytes.toBytesString()}  - ${it.description}") }
                }
                descriptions.add(selCount.toString())
                descriptions.add(totalCount.toString())
                setDescriptions(descriptions)
            }
        } else {
            // For a leaf, the description is just its size; when bytes is 0, the existing
            // description is left unchanged.
            if (_uiState.value.bytes > 0L) {
                _uiState.update { it.copy(description = it.bytes.toBytesString()) }
                setDescriptions(listOf(_uiState.value.description))
            }
            // A leaf counts as one item of its own size when selected, and as zero otherwise.
            _uiState.update { it.copy(
                selCount = if (it.selected) 1 else 0,
                selSize = if (it.selected) it.bytes else 0
            ) }
        }
    }
    // endregion callbacks
}
