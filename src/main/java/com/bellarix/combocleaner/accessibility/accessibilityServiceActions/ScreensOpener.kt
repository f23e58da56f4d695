package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.content.Intent
import com.bellarix.combocleaner.utils.Logger

/**
 * Opens screens in list order, one at a time: a String is a button's text and an Intent is
 * launched. Stops at the first failure and passes that action to the callback; an empty list
 * reports (true, null).
 */
internal class ScreensOpener(
    private var actions: List<Any>,
    private val callback: (Boolean, Any?) -> Unit
) {
    var action: Any? = null

    private fun finished(result: Boolean, action: Any?) {
        callback(result, action)
    }

    private fun openScreens() {
        Logger.d("ScreensOpener openScreens actions:${actions.size}")
        action = actions.firstOrNull()
        if (action == null) {
            finished(true, null)
            return
        }
        when {
            action is String -> {
                Logger.d("ScreensOpener openScreens action is String")
                val text = action as String
                NodeWithTextGetter(text) { node ->
                    if (node == null) {
                        finished(false, action)
                    } else {
                        ScreenByButtonOpener(node) {
                            screenOpened(it, action)
                        }
                    }
                }

            }

            action is Intent -> {
                Logger.d("ScreensOpener openScreens action is Intent")
                val intent = action as Intent
                ScreenByIntentOpener(intent) {
                    screenOpened(it, action)
                }
            }

            else -> {
                // Any other type fails without trying.
                finished(false, action)
            }
        }
    }

    private fun screenOpened(result: Boolean, action: Any?) {
        when (result) {
            true -> {
                // Drops every entry equal to the finished action, so duplicates run once; the next
                // pass takes the new first element.
                this.actions = this.actions.filterNot { it == action }
                openScreens()
            }

            false -> {
                finished(false, action)
            }
        }
    }

    init {
        openScreens()
    }
}
