/*
 * Describes one permission prompt: its type, optional string resources, step resource ids, a
 * settings callback labelled OpenSettings by default, and an optional close action.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType

/**
 * Only type lacks a default, and granted starts false.
 */
data class PermissionViewModel(
    var type: PermissionType,
    var titleResId: Int? = null,
    var descriptionResId: Int? = null,
    var steps: List<Int> = listOf(),
    var instructionResId: Int? = null,
    var openSettingsAction: () -> Unit = {},
    var openSettingsTitleResId: Int = R.string.OpenSettings,
    var closeAction: (() -> Unit)? = null,
    var closeTitleResId: Int? = null,
    var granted: Boolean = false
)
