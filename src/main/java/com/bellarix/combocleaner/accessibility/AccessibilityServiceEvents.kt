/*
 * Turns callbacks from BdAccessibilityService into EventBus messages for subscribed observers.
 * onServiceConnected stores the service, adds packages to its watched list and publishes
 * INITIALIZED. onAccessibilityEvent then tracks the active window id and turns window switches and
 * scroll-related events into WIN_CHANGED and SCROLLED messages. Both are debounced: each new
 * trigger cancels the pending TimerTask and schedules a fresh one 350 ms later, so a burst of
 * events yields one publish, posted to the main thread. scroll() records the node it scrolls so
 * later content changes can be matched to it.
 */
package com.bellarix.combocleaner.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bd.android.shared.accessibility.AccessibilityServiceListener
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.extensions.hasFlag
import com.bellarix.combocleaner.utils.AppsUtils
import com.bellarix.combocleaner.utils.Logger
import com.bellarix.combocleaner.utils.Run
import java.util.Timer
import java.util.TimerTask

/**
 * Registration happens in init, so the listener attaches on first access to the object;
 * unregistering first keeps it from being registered twice.
 */
object AccessibilityServiceEvents : AccessibilityServiceListener {

    /**
     * Set by onServiceConnected and cleared by onDestroy; while null, isInitialized and
     * isServiceConnected report false, and getRootNode and pressBack do nothing.
     */
    private var service: BdAccessibilityService? = null
    var inUse = false


    /**
     * Node last targeted by scroll(), or null when none was found; content-change events are
     * compared against it.
     */
    private var itemToBeScrolled: AccessibilityNodeInfo? = null
    /**
     * Window id of the last seen root; a mismatch in onAccessibilityEvent is treated as a window
     * switch.
     */
    private var rootWindowId = 0
    /**
     * Refreshed through Run.after on every event and on connect.
     */
    var mainLauncher = ""

    // Logs the first matching content change type of an event
    private fun printContentChangeTypes(eventName: String, contentChangeTypes: Int) {
        // Check order decides the single name logged, for example a value of 72 (bits 8 and 64)
        // logs STATE_DESCRIPTION because 64 is tested first.
        val types = ArrayList<String>()
        if (contentChangeTypes == AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED) {
            types.add("CONTENT_CHANGE_TYPE_UNDEFINED")
        } else if (contentChangeTypes.hasFlag(1)) {
            types.add("CONTENT_CHANGE_TYPE_SUBTREE")
        } else if (contentChangeTypes.hasFlag(2)) {
            types.add("CONTENT_CHANGE_TYPE_TEXT")
        } else if (contentChangeTypes.hasFlag(4)) {
            types.add("CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION")
        } else if (contentChangeTypes.hasFlag(64)) {
            types.add("CONTENT_CHANGE_TYPE_STATE_DESCRIPTION")
        } else if (contentChangeTypes.hasFlag(8)) {
            types.add("CONTENT_CHANGE_TYPE_PANE_TITLE")
        } else if (contentChangeTypes.hasFlag(16)) {
            types.add("CONTENT_CHANGE_TYPE_PANE_APPEARED")
        } else if (contentChangeTypes.hasFlag(32)) {
            types.add("CONTENT_CHANGE_TYPE_PANE_DISAPPEARED")
        } else if (contentChangeTypes.hasFlag(128)) {
            types.add("CONTENT_CHANGE_TYPE_DRAG_STARTED")
        } else if (contentChangeTypes.hasFlag(256)) {
            types.add("CONTENT_CHANGE_TYPE_DRAG_DROPPED")
        } else if (contentChangeTypes.hasFlag(512)) {
            types.add("CONTENT_CHANGE_TYPE_DRAG_CANCELLED")
        } else if (contentChangeTypes.hasFlag(1024)) {
            types.add("CONTENT_CHANGE_TYPE_CONTENT_INVALID")
        } else if (contentChangeTypes.hasFlag(2048)) {
            types.add("CONTENT_CHANGE_TYPE_ERROR")
        } else if (contentChangeTypes.hasFlag(4096)) {
            types.add("CONTENT_CHANGE_TYPE_ENABLED")
        }
        // Empty only when no listed bit is set, such as an unknown higher bit, so nothing is
        // logged then.
        if (types.isNotEmpty()) {
            Logger.d("$eventName types:" + types.joinToString(", "))
        }
    }

    /**
     * The package comes from the current root, or an empty string when there is no root.
     */
    fun publish(type: AccessibilityType, result: Boolean) {
        eventBus.publishMessage(CcAccessibilityEvent(type, (getRootNode()?.packageName ?: "").toString(), result, null))
    }

    private var scrollerTimerTask: TimerTask? = null
    private var winChangedTimerTask: TimerTask? = null
    /**
     * Each Timer runs its tasks on its own background thread, which is why tasks hop to the main
     * thread before publishing.
     */
    private val scrollerTimer = Timer("scrollerTimer")
    private val winChangedTimer = Timer("winChangedTimer")

    /**
     * Cancelling stops the pending debounced publish; purge then drops cancelled tasks from the
     * timer queue.
     */
    private fun resetAllTimers() {
        resetWinChangeTimer()
        resetScrollTimer()
    }

    private fun resetScrollTimer() {
        scrollerTimerTask?.cancel()
        scrollerTimer.purge()
    }

    private fun resetWinChangeTimer() {
        winChangedTimerTask?.cancel()
        winChangedTimer.purge()
    }

    /**
     * Any exception from rootInActiveWindow is mapped to null, the same as having no active
     * window.
     */
    fun getRootNode(): AccessibilityNodeInfo? {
        return try {
            service?.rootInActiveWindow
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Debounce: calls at 0, 200 and 400 ms cancel their predecessors and publish SCROLLED once, at
     * about 750 ms.
     */
    private fun scrolled() {
        Logger.d("AccessibilityServiceEvents scrolled")
        resetScrollTimer()
        val task = object : TimerTask() {
            override fun run() {
                Logger.d("AccessibilityServiceEvents publish scrolled")
                Run.launchOnMainThread {
                    publish(AccessibilityType.SCROLLED, true)
                }
            }
        }
        scrollerTimer.schedule(task, 350)
        scrollerTimerTask = task
    }

    /**
     * Same debounce, but the root package is rechecked when the task fires; if there is no root
     * package by then, nothing is published.
     */
    private fun winChanged() {
        Logger.d("AccessibilityServiceEvents winChanged")

        resetWinChangeTimer()
        val task = object : TimerTask() {
            override fun run() {
                if (getRootNode()?.packageName == null) {
                    Logger.d("AccessibilityServiceEvents winChanged BUT THERE IS NO rootNode?.packageName")
                } else {
                    Logger.d("AccessibilityServiceEvents publish winChanged  rootNode?.packageName:" + getRootNode()?.packageName)
                    Run.launchOnMainThread {
                        publish(AccessibilityType.WIN_CHANGED, true)
                    }
                }
            }
        }
        winChangedTimer.schedule(task, 350)
        winChangedTimerTask = task
    }

    init {
        BdAccessibilityService.unregisterListener(this)
        BdAccessibilityService.registerListener(this)
    }

    private val eventBus = EventBus

    override fun isInitialized(): Boolean {
        return service != null
    }
    fun isServiceConnected() :Boolean
    {
        return service!= null
    }

    /**
     * The launcher refresh is queued before the null check, so it runs even for null events.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        Run.after( 1) {
            kotlin.run {
                 mainLauncher = AppsUtils.getLauncherPackageName()
            }
        }
        if (event == null) {
            return
        }
        try {
            val eventSource = event.source
            // With no active root, the event is dropped entirely, including scroll handling.
            val rootNode = getRootNode() ?: return

            // Comparing window ids detects a switch whatever the event type.
            if (rootWindowId != rootNode.windowId) {
                val oldWindowId = rootWindowId
                val newWindowId = rootNode.windowId
                Logger.d("onAccessibilityEvent rootWindowId changed from $oldWindowId to $newWindowId(${getRootNode()?.packageName.toString()})")
                rootWindowId = rootNode.windowId
                winChanged()
            }

            if (AccessibilityEvent.TYPE_VIEW_SCROLLED == event.eventType) {
                scrolled()
            } else if (AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED == event.eventType) {
                // Changes of type UNDEFINED (0) are ignored.
                if(event.contentChangeTypes != AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED)
                {

                    printContentChangeTypes("TYPE_WINDOW_CONTENT_CHANGED", event.contentChangeTypes)
                    // A change whose source is the node we scrolled counts as a scroll.
                    if (itemToBeScrolled != null && itemToBeScrolled == eventSource) {
                        scrolled()
                    } else if (itemToBeScrolled != null && isItemInNode(itemToBeScrolled!!, getRootNode())) {
                        if (itemToBeScrolled!=null && itemToBeScrolled!!.actionList != null && itemToBeScrolled!!.actionList.contains(
                                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD
                        )
                        ) {
                            if (itemToBeScrolled!=null &&itemToBeScrolled!!.actionList != null && itemToBeScrolled!!.actionList.contains(
                                    AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD
                                )
                            ) {
                                // This return leaves onAccessibilityEvent entirely, so no further
                                // handling runs for this event.
                                return
                            }
                            if (itemToBeScrolled!=null &&itemToBeScrolled!!.actionList != null && !itemToBeScrolled!!.actionList.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)) {
                                scrolled()
                            }
                            return
                        }
                        scrolled()
                    } else {
                        scrolled()
                    }
                }
            }
            else if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                printContentChangeTypes( "TYPE_WINDOW_STATE_CHANGED",event.contentChangeTypes)
            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        service = null
    }

    /**
     * Order matters: the service is stored before getRootNode and publish use it, and the window
     * id is recorded only after setServiceInfo applies the new settings.
     */
    override fun onServiceConnected(service: BdAccessibilityService?) {
        this.service = service

        Logger.d("AccessibilityServiceEvents onServiceConnected")

        Run.after( 1) {
            kotlin.run {
                mainLauncher = AppsUtils.getLauncherPackageName()
            }
        }

        if (this.service == null) {
            return
        }

        // Packages that the service must always watch
        val packagenames: Array<String> = arrayOf<String>(
            "com.android.settings",
            this.service!!.baseContext.packageName,
            "com.sec.android.app.sbrowser"
        )
        val packagenameslist: MutableList<String> = ArrayList()
        packagenameslist.addAll(
            this.service!!.serviceInfo.packageNames
        )
        // Merges without duplicates, so packages already watched stay once and missing ones are
        // appended.
        for (p in packagenames) {
            if (!packagenameslist.contains(p)) packagenameslist.add(p)
        }
        val info = this.service!!.serviceInfo
        // The array is replaced only when something was added; setServiceInfo is still called to
        // apply the timeout.
        if (info.packageNames.size != packagenameslist.size) {
            info.packageNames =
                packagenameslist.toTypedArray<String>()
        }

        // Minimum interval in milliseconds between deliveries of events of the same type.
        info.notificationTimeout = 100
        this.service!!.setServiceInfo(info)
        // -1 when there is no root, so the first real root seen in onAccessibilityEvent triggers
        // winChanged.
        rootWindowId = getRootNode()?.windowId ?: -1
        Logger.d("AccessibilityServiceEvents onServiceConnected  publish INITIALIZED")
        publish(AccessibilityType.INITIALIZED, true)
    }

    fun  openCCByIntent()
    {
        // setClassName replaces the component given to the constructor, targeting MainActivity in
        // the phonecleaner package.
        var intent = Intent(
            DemoApp.context, MainActivity::class.java
        ).setClassName(
            "com.bellarix.combocleaner.phonecleaner",
            "com.bellarix.combocleaner.MainActivity"
        )
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instance instead of stacking a
        // new one; nothing starts if DemoApp.activity is null.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        DemoApp.activity?.startActivity(intent)
    }

    fun pressBack() {
        // Does nothing when the service is not connected.
        service?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
    }

    fun scroll() : Boolean {
        try {
            // Scheduled before any node lookup, so a SCROLLED message follows 350 ms later even
            // when no scrollable node exists, unless newer events reset it.
            scrolled()
            val scrollItem = getRootNode()?.let {
                getScrollableNode(it)
            }
            itemToBeScrolled = scrollItem
            if (scrollItem != null) {
                // Returns what performAction reports; false is also returned when no node is found
                // or an exception occurs.
                var res =scrollItem.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
                Logger.d("AccessibilityServiceEvents.scroll scroll node found scroll res :$res   return" )
                return res
            }
            else {
                Logger.d("AccessibilityServiceEvents.scroll no scroll node " )
                return false
            }
        }
        catch (e : Exception){
            Logger.d( "AccessibilityServiceEvents.scroll Exception:$e" )
            return false}
    }

    /**
     * Pending debounced publishes are cancelled first, so a newly added or removed observer never
     * receives an event triggered earlier.
     */
    fun subscribe(observer: Observer) {
        resetAllTimers()
        eventBus.subscribe(observer)
    }

    fun unsubscribe(observer: Observer) {
        resetAllTimers()
        eventBus.unsubscribe(observer)
    }


}
