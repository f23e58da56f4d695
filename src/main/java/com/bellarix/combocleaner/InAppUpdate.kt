/*
 * Checks Google Play for a newer app version and launches the immediate update flow. It does this
 * at most once per Constants.appUpdateInterval, measured from SharedPreferences.lastAppUpdateDate.
 * The constructor runs the check, and registers the install listener, only when the interval has
 * passed. onResume queries Play again and restarts an immediate update that Play reports as in
 * progress. onDestroy sets a flag that turns every later callback and call into a no-op, then
 * unregisters the listener, so it should run when the host activity is torn down.
 */
package com.bellarix.combocleaner

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class InAppUpdate(activity: Activity): InstallStateUpdatedListener {
    private var appUpdateManager: AppUpdateManager
    private var parentActivity: Activity
    /**
     * Holds the type passed to the last startUpdate call. onResume uses it to choose between
     * resuming an immediate flow and checking for a downloaded flexible update.
     */
    private var currentType = 0
    /**
     * Play tasks can complete after the activity is gone, so each success listener and public
     * entry point checks this flag first.
     */
    private var destroyed = false

    init {
        parentActivity = activity
        appUpdateManager = AppUpdateManagerFactory.create(parentActivity)
        // This is the time elapsed since the last recorded attempt. An attempt older than the
        // interval lets the check run; a newer one skips both the query and the listener
        // registration.
        if ((System.currentTimeMillis() - SharedPreferences.lastAppUpdateDate).toDuration(DurationUnit.MILLISECONDS) > Constants.appUpdateInterval) {
            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
            appUpdateInfoTask.addOnSuccessListener {
                if(destroyed)return@addOnSuccessListener
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // An update is available, start it as an immediate update.
                    startUpdate(it, AppUpdateType.IMMEDIATE)
                }
            }
            appUpdateManager.registerListener(this)
        }
    }

    override fun onStateUpdate(state: InstallState) {
        /**
         * Called when a flexible update has finished downloading.
         */
        if(state.installStatus() == InstallStatus.DOWNLOADED) {
            flexibleUpdateDownloadCompleted()
        }
    }

    private fun flexibleUpdateDownloadCompleted() {
    }


    private fun startUpdate(it: AppUpdateInfo, type: Int) {
        if(destroyed)return
        // The time is stored before launching, so even a skipped or failed launch postpones the
        // next constructor check by a full interval.
        SharedPreferences.lastAppUpdateDate = System.currentTimeMillis()
        try {
            // The launch goes through DemoApp.activity and its appUpdateLauncher, not
            // parentActivity, and starts nothing when that is null. The options always request
            // IMMEDIATE, whatever type is passed.
            DemoApp.activity?.let {activity->
                appUpdateManager.startUpdateFlowForResult(
                    it,
                    activity.appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                        .build(),
                )

            }
                currentType = type

        }catch(e: Exception){
        }
    }

    fun onDestroy(){
        destroyed=true
        appUpdateManager.unregisterListener(this)
    }

     fun onResume() {
         if(destroyed)return
         // This query runs on every resume regardless of the interval, so an interrupted immediate
         // update restarts when the user returns.
         val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
         appUpdateInfoTask.addOnSuccessListener {
             if(destroyed)return@addOnSuccessListener
             if (currentType == AppUpdateType.IMMEDIATE) {
                 // If an in-app update is already running, resume the update.
                 if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                     startUpdate(it, AppUpdateType.IMMEDIATE)
             } else if (currentType == AppUpdateType.FLEXIBLE)
                 if (it.installStatus() == InstallStatus.DOWNLOADED) {
                     flexibleUpdateDownloadCompleted()
                 }
         }
     }
}
