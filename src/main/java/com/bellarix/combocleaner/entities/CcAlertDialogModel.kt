/*
 * Holds the state for a dialog with two buttons: whether it shows, its texts, and the cancel and
 * accept callbacks, which do nothing unless replaced.
 */
package com.bellarix.combocleaner.entities

data class CcAlertDialogModel(
    var show: Boolean = false,
    var title: String = "title title title title title title title ",
    var message: String = "message message message message message message message message message message message message message message message message message message message message message message ",
    var cancelTitle: String = "No",
    var acceptTitle: String = "acceptTitle",
    var cancelAction: () -> Unit = {  },
    var acceptAction: () -> Unit = {  }
)
