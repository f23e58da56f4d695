package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.content.Intent
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent
import com.bellarix.combocleaner.utils.Logger

internal class ScreenByIntentOpener(
    private val intent: Intent,
    private val callback: (Boolean) -> Unit
) : AccessibilityServiceAction() {

    private fun finished(result: Boolean) {
        listener.unsubscribe(this)
        callback(result)
    }

    init {
        Logger.d("ScreenByIntentOpener init")
        startAction {
            Logger.d("ScreenByIntentOpener startAction")
            // Without an activity nothing can be launched, so this fails at once and never
            // subscribes.
            DemoApp.activity?.let {
                // Subscribe before launching so the window change caused by the launch is not
                // missed.
                listener.subscribe(this)
                it.launchIntent { }.launch(intent)
            } ?: run {
                finished(false)
            }
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        when (event.type) {
            // Any window change counts as success; it is not checked against the intent.
            AccessibilityType.WIN_CHANGED -> {
                finished(true)
            }

            else -> {

            }
        }
    }
}
