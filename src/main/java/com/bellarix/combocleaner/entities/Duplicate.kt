/*
 * Groups a main file with its duplicate copies, totalling their count and size and selecting all
 * copies except the main one as a unit.
 */
package com.bellarix.combocleaner.entities

class Duplicate {
    var mainFile: CcFile = CcFile()
    var duplicates = mutableListOf<CcFile>()
    val count: Int get() = duplicates.count()
    val bytes : Long get() {
        var res = 0L
        duplicates.forEach { dup -> res += dup.bytes }
        return res
    }
    /**
     * Reports selected when at most one entry is unselected. For example, with 3 duplicates, 2
     * selected gives true, and an empty list gives true.
     */
    var selected: Boolean get() {
        var cnt = 0;
        duplicates.forEach { dup -> if (dup.uiState.value.selected) cnt++ };
        return cnt >= duplicates.count() - 1;
    } set(value) {
        // Selecting marks every entry except mainFile.
        if (value) duplicates.forEach { dup -> dup.selected = dup != mainFile }
        else duplicates.forEach { dup -> dup.selected = false }
    }
}
