/*
 * Checks how BdAccessibilityService hands events to registered listeners. A listener registered
 * after the service is set up hears onServiceConnected before its first event, then each event in
 * order, and nothing once it is unregistered.
 */
package com.bd.android.shared.accessibility

import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BdAccessibilityServiceTest {
    @Test fun lateListenerIsConnectedBeforeItsFirstEventAndUnregisteredOnesHearNothing() {
        val calls = mutableListOf<String>()
        val listener = object : AccessibilityServiceListener {
            var service: BdAccessibilityService? = null
            override fun isInitialized() = service != null
            override fun onAccessibilityEvent(event: AccessibilityEvent) { calls.add("event " + event.eventType) }
            override fun onDestroy() { calls.add("destroy") }
            override fun onServiceConnected(service: BdAccessibilityService) { this.service = service; calls.add("connected") }
        }
        val service = Robolectric.setupService(BdAccessibilityService::class.java)
        // The listener is registered only after setupService, so the connected call has to reach a
        // listener that joins late.
        BdAccessibilityService.registerListener(listener)

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED))
        BdAccessibilityService.unregisterListener(listener)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED))

        // 32 and 1 are the values of TYPE_WINDOW_STATE_CHANGED and TYPE_VIEW_CLICKED. The click
        // after unregistering adds nothing, and onDestroy is never called.
        assertEquals(listOf("connected", "event 32", "event 1"), calls)
    }
}
