/*
 * A short-lived activity that turns a tapped notification into a launch of MainActivity. onCreate
 * reads a serialized NotificationRemoteMessage, maps its id to a NotificationType, runs that
 * type's handler, closes that notification type, and always finishes itself. Most handlers pass
 * the message's resultListJson on unchanged as a navigation route. The mount and install cases
 * first try to parse the same text as a list of scan results and send the list together with a
 * duration. If a DemoApp activity instance exists, it is marked as opened from a notification and
 * given the new intent before the start call.
 */
package com.bellarix.combocleaner

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity

import com.lantavia.scanner.ResultInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bellarix.combocleaner.entities.NotificationRemoteMessage
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.extensions.getSerializable
import com.bellarix.combocleaner.utils.NotificationsUtil

class NotificationActionActivity : ComponentActivity() {
    /**
     * This handler and the next three all forward straight to navigateToJsonVal, so these four
     * types behave identically.
     */
    private fun handleBackGroundAntivirusScanned(notificationRemoteMessage: NotificationRemoteMessage) {
        navigateToJsonVal(notificationRemoteMessage)
    }

    private fun handleBackGroundCleanerScanned(notificationRemoteMessage: NotificationRemoteMessage) {
        navigateToJsonVal(notificationRemoteMessage)
    }

    private fun handleLastOpenDateTooOld(notificationRemoteMessage: NotificationRemoteMessage) {
        navigateToJsonVal(notificationRemoteMessage)
    }

    private fun handleMediaScanned(notificationRemoteMessage: NotificationRemoteMessage) {
        navigateToJsonVal(notificationRemoteMessage)
    }

    /**
     * An empty string, an empty parsed list, or any exception while parsing all fall back to
     * navigateToJsonVal, which treats the same text as a route. A JSON null makes isEmpty throw,
     * and the catch sends that to the fallback as well.
     */
    private fun handleOnMount(notificationRemoteMessage: NotificationRemoteMessage) {
        if(notificationRemoteMessage.resultListJson!="") {

            val gson = Gson()

            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds ResultInfo items instead of generic maps.
            val listType = object : TypeToken<ArrayList<ResultInfo>>() {}.type

            try {
                val arrayList = gson.fromJson<ArrayList<ResultInfo>>(notificationRemoteMessage.resultListJson, listType)
                if (arrayList.isEmpty()) {
                    navigateToJsonVal(notificationRemoteMessage)
                }else{
                    val intent = Intent(this, MainActivity::class.java)
                    // NEW_TASK is needed because the start goes through applicationContext, not an
                    // activity. REORDER_TO_FRONT brings an existing MainActivity forward instead
                    // of stacking a second one.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    intent.putExtra("ON_MOUNT_RESULT_LIST", arrayList)
                    intent.putExtra("ON_MOUNT_DURATION", notificationRemoteMessage.duration)
                    // Setting intent on the live activity as well means code that reads
                    // activity.intent sees these extras even when that instance is brought forward
                    // rather than recreated.
                    DemoApp.activity?.let { activity ->
                        activity.fromNotification = true;
                        activity.intent = intent
                    }
                    applicationContext.startActivity(intent)
                }
            }
            catch (e:Exception){
                navigateToJsonVal(notificationRemoteMessage)
            }
        }else{
            navigateToJsonVal(notificationRemoteMessage)
        }
    }

    /**
     * Does nothing for an empty resultListJson. Otherwise it hands the whole string over unchanged
     * as NAVIGATION_ROUTE, using the same flags and live-activity update as the list launch.
     */
    private fun navigateToJsonVal(notificationRemoteMessage: NotificationRemoteMessage) {
        if(notificationRemoteMessage.resultListJson!="") {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            intent.putExtra("NAVIGATION_ROUTE", notificationRemoteMessage.resultListJson)
            DemoApp.activity?.let { activity ->
                activity.fromNotification = true;
                activity.intent = intent
            }
            applicationContext.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val valIntent = intent
        val notificationRemoteMessage = valIntent.getSerializable("NotificationExtraName", NotificationRemoteMessage::class.java)
        // If the extra is missing or the id is negative, nothing is handled and no notification is
        // closed.
        // An id without a notification type (fromInt finds none) is ignored like a negative one.
        val notificationType = notificationRemoteMessage?.let {
            try { NotificationType.fromInt(it.notificationId) } catch (e: NoSuchElementException) { null }
        }
        if(notificationRemoteMessage!==null && notificationRemoteMessage.notificationId>=0 && notificationType != null) {
            // ON_MOUNT_INFECTED and ON_INSTALL_INFECTED share handleOnMount. Any other type
            // reaches the empty else branch and only has its notification closed.
            when (notificationType) {
                NotificationType.ON_MOUNT_INFECTED -> handleOnMount(notificationRemoteMessage)
                NotificationType.ON_INSTALL_INFECTED -> handleOnMount(notificationRemoteMessage)
                NotificationType.MEDIA_SCANNED -> handleMediaScanned(notificationRemoteMessage)
                NotificationType.BACKGROUND_WORKER_CLEANER_SCANNED -> handleBackGroundCleanerScanned(
                    notificationRemoteMessage
                )
                NotificationType.BACKGROUND_WORKER_ANTIVIRUS_SCANNED -> handleBackGroundAntivirusScanned(
                    notificationRemoteMessage
                )
                NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD -> handleLastOpenDateTooOld(
                    notificationRemoteMessage
                )
                else -> {}
            }
            // Closing runs after the handler, so the notification for this type is dismissed
            // whether or not a launch happened.
            NotificationsUtil.closeNotification(notificationType)
        }
        // finish runs on every path, so this activity never stays on screen, even when the extra
        // was missing or the type was unknown.
        finish()
    }

}
