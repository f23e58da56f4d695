package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent
import com.bellarix.combocleaner.accessibility.getLastChild
import com.bellarix.combocleaner.accessibility.getScrollableNode
import com.bellarix.combocleaner.utils.Logger

/**
 * Scrolls once and reports whether the scrollable view actually moved.
 */
internal class Scroller(private val callback: (Boolean) -> Unit) : AccessibilityServiceAction() {

    private var lastScrollItem: AccessibilityNodeInfo? = null

    init {
        Logger.d("Scroller")
        startAction {
            Logger.d("Scroller startAction")
            scroll()
        }
    }

    private fun finished(result: Boolean) {
        listener.unsubscribe(this)
        callback(result)
    }


    private fun scroll() {
        try {
            // Snapshot of the last child before scrolling, compared after SCROLLED. Null when
            // there is no root or scrollable node.
            this.lastScrollItem = listener.getRootNode()?.let {
                getScrollableNode(it)?.let {
                    getLastChild(it)
                }
            }
            // Subscribe before scrolling so the SCROLLED event is not missed. A false result is
            // only logged; the outcome comes from the event.
            listener.subscribe(this)
            val scrolled = listener.scroll()
            when (scrolled) {
                true -> Logger.d("Scroller scrolled")
                else -> Logger.d("Scroller NOT scrolled ")
            }
        } catch (e: Exception) {
            Logger.e("Scroller exception:$e ")
            finished(false)
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        when (event.type) {
            AccessibilityType.SCROLLED -> {
                listener.unsubscribe(this)
                Logger.d("Scroller update=SCROLLED   success:${event.success} ")
                when (event.success) {
                    true -> {
                        // If both snapshots are null, the result is false.
                        val lastActiveItem = listener.getRootNode()?.let {
                            getScrollableNode(it)?.let {
                                getLastChild(it)
                            }
                        }
                        // The scroll moved only if the last visible item changed
                        finished(lastScrollItem != lastActiveItem)
                    }

                    else -> finished(false)
                }
            }

            else -> {

            }
        }
    }
}
