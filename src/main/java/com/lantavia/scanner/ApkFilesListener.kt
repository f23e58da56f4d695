/*
 * Watches file system events for files ending in ".apk" and passes qualifying paths to the shared
 * on-download cache as ADD_ELEMENT operations, which may queue a scan. An event qualifies only
 * when on-download scanning is enabled, the event has a path, the file is not a pending temporary
 * file and its event type is listed in eventsToBeScanned. The companion registers a listener with
 * BDFileObserver unless the current process is the ":scanner" process, and it keeps that instance
 * so unregisterApkFilesListener can remove it later.
 */
package com.lantavia.scanner

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import com.bd.android.shared.BDUtils
import com.lantavia.antimalware.shared.fileobserver.BDFileObserver
import com.lantavia.antimalware.shared.fileobserver.BDFileSystemEvent
import com.lantavia.antimalware.shared.fileobserver.IFileSystemListener
import java.lang.ref.WeakReference

class ApkFilesListener(context: Context) : IFileSystemListener {
    /**
     * Held weakly; once the context is collected, events still arrive but the cache step is
     * skipped.
     */
    private val context = WeakReference(context)

    companion object {
        const val APK_FILE_EXTENSION = ".apk"
        private val tag = "ApkFilesListener"
        private var apkFilesListenerInstance: ApkFilesListener? = null

        // Finds this process among the running app processes by pid and checks its name suffix
        // without regard to case; returns false when no entry matches the pid.
        private fun isScannerProcess(context: Context): Boolean {
            val pid = Process.myPid()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    val processName = processInfo.processName
                    return !TextUtils.isEmpty(processName) && processName.endsWith(":scanner", ignoreCase = true)
                }
            }
            return false
        }

        fun registerApkFilesListener(context: Context) {
            if (isScannerProcess(context)) return

            // The stored instance is the one unregisterApkFilesListener later removes.
            ApkFilesListener(context).also {
                apkFilesListenerInstance = it
                BDFileObserver.registerListener(it)
                BDUtils.logDebugDebug(tag, "Monitored event types: " + it.monitoredEventTypes)
            }
        }

        // Does nothing if registration was skipped; the stored reference is not cleared after
        // unregistering.
        fun unregisterApkFilesListener() {
            apkFilesListenerInstance?.let { BDFileObserver.unregisterListener(it) }
        }
    }

    override fun getMonitoredFileExtensions(): Collection<String> {
        val extensions = ArrayList<String>()
        extensions.add(APK_FILE_EXTENSION)
        return extensions
    }

    override fun onFileSystemEvent(event: BDFileSystemEvent?) {
        BDUtils.logDebugDebug(tag, "Received system event: $event")

        // The on-download switch is read before the event is checked, so nothing else is examined
        // while the switch is off.
        if (!Scanner.getInstance().onDownloadScanStatus) return
        if (event == null) return
        if (event.path == null) return

        // A file name containing ".pending-" is ignored, such as "dir/.pending-42-app.apk"; a null
        // file name counts as not temporary.
        if (event.path.isTemporaryFile()) return
        if (!eventsToBeScanned.contains(event.eventType)) return

        // The returned cache state is not used here.
        context.get()?.let { handleCacheOperation(it, event.path, CacheOperation.ADD_ELEMENT) }
    }

    private fun String.isTemporaryFile(): Boolean {
        return getFileNameFromPath(this)?.contains(".pending-") ?: false
    }
}
