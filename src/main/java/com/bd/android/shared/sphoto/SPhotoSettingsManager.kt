package com.bd.android.shared.sphoto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.bd.android.shared.LicenseActivator
import com.bd.android.shared.NotInitializedException
import com.google.gson.Gson
import java.io.File
import java.util.LinkedList
import org.json.JSONObject

/**
 * Keeps all snap photo settings in one private preferences file, with separate keys per screen.
 * Instances are created only through initialize().
 */
class SPhotoSettingsManager private constructor(
    private val context: Context,
    private val licenseActivator: LicenseActivator?,
    private val connectSource: JSONObject?
) {
    // Shared preferences for storing snap photo settings and state
    private var prefs: SharedPreferences = context.getSharedPreferences(
        "BDAntitheftSDK_PREFERENCES",
        Context.MODE_PRIVATE
    )

    /**
     * Delete invalid snap photo items and the legacy items key
     * @param imagesDir - the directory where snap photos are stored - to delete all photos in it
     */
    @Synchronized
    fun deleteOldSPhotoItems(imagesDir: File?) {
        // Set by removing either the legacy key or any invalid item. Either one wipes every file
        // in imagesDir, not just the files of the removed items.
        var deleted = false
        // Remove old key PREF_SNAP_PHOTO_ITEMS if exists
        if (prefs.contains(PREF_SNAP_PHOTO_ITEMS)) {
            prefs.edit().remove(PREF_SNAP_PHOTO_ITEMS).apply()
            deleted = true
        }

        // Remove invalid items for both screens
        SPhotoManager.Screen.values().forEach { screen ->
            // Get all snap photo items for this screen
            val photos = getSPhotoItems(screen)
            var removed = false
            // An explicit iterator lets items be removed while the list is walked.
            val iterator = photos.iterator()
            while (iterator.hasNext()) {
                val photo = iterator.next()
                // If file name/time are invalid: remove item
                if (photo.fileName != null && photo.time > 0) continue
                iterator.remove()
                deleted = true
                removed = true
            }
            // If we removed any items, persist the updated list
            if (removed) saveSPhotoItems(screen, photos)
        }

        // If any deletion happened and an images directory is provided, delete all files in it
        if (deleted && imagesDir != null) {
            // listFiles() returns null when imagesDir is not a readable directory, so nothing is
            // deleted then. Each delete result is ignored.
            imagesDir.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Remove all shared preferences stored in this preferences file
     */
    fun dispose() {
        // Holds the companion lock shared with initialize() and getInstance(), not the instance
        // monitor the @Synchronized methods use.
        synchronized(lock) {
            // Clears every key in this preferences file, including any key not named in this
            // class.
            prefs.edit().clear()?.apply()
        }
    }

    // ----------------------------------------------------------
    // Getters
    // ----------------------------------------------------------
    /**
     * Return whether snap photo is enabled for the given screen
     * @param screen - Screen.APPLOCK or Screen.ANTITHEFT
     */
    @Synchronized
    fun getSPhotoEnabled(screen: SPhotoManager.Screen): Boolean {
        // Read setting for app lock or device protection
        return when (screen) {
            // Unset reads as false. Use containsSPhotoSetting() to tell unset from a stored false.
            SPhotoManager.Screen.APPLOCK -> prefs.getBoolean(
                PREF_SNAP_PHOTO_ENABLED_APPLOCK,
                false
            )
            SPhotoManager.Screen.ANTITHEFT -> prefs.getBoolean(
                PREF_SNAP_PHOTO_ENABLED_DEVICE,
                false
            )
        }
    }

    /**
     * Return the stored snap photo focus event flag.
     * @return true/false - from stored preference
     */
    @Synchronized
    fun getSPhotoFocusEvent(): Boolean =
        prefs.getBoolean(PREF_SNAP_PHOTO_FOCUS_EVENT, false)

    /**
     * Return the list of stored snap photo items for the given screen.
     * If none stored, returns an empty LinkedList.
     */
    @Synchronized
    fun getSPhotoItems(screen: SPhotoManager.Screen): LinkedList<SPhotoData> {
        // Read the saved JSON for the screen key
        val jsonItem = when (screen) {
            SPhotoManager.Screen.APPLOCK -> prefs.getString(
                PREF_SNAP_PHOTO_ITEMS_APPLOCK,
                ""
            )
            SPhotoManager.Screen.ANTITHEFT -> prefs.getString(
                PREF_SNAP_PHOTO_ITEMS_DEVICE,
                ""
            )
        }
        // With nothing stored the default "" makes Gson return null, so an empty list is returned.
        // The list is freshly built; edits persist only through saveSPhotoItems().
        return Gson().fromJson<LinkedList<SPhotoData>?>(jsonItem, SPhotoManager.SPHOTO_ITEMS_TYPE)
            ?: LinkedList()
    }

    /**
     * Return the stored new snap photo event flag
     * @return true/false - from stored preference
     */
    @Synchronized
    fun getSPhotoNewEvent(): Boolean = prefs.getBoolean(PREF_SNAP_PHOTO_NEW_EVENT, false)

    /**
     * Return whether snap photo uploads to central are enabled.
     * @return true/false - from stored preference
     */
    @Synchronized
    fun getSPhotoUploadEnabled(): Boolean =
        prefs.getBoolean(PREF_SNAP_PHOTO_UPLOAD_CENTRAL, false)

    /**
     * Get how many failed unlock attempts were recorded for the SPhoto manager.
     * @return integer count from stored preference or 0 default
     */
    fun getUnlockFailedAttemptsSPManager() =
        prefs.getInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, 0)

    /**
     * Increment the failed attempts counter for the SPhoto manager by 1 and persist it.
     */
    fun incrementFailedAttemptsSPManager() {
        // Read and write are two steps. Two concurrent calls can both read the same count and
        // store the same result.
        val num = prefs.getInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, 0)
        prefs.edit().putInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, num + 1).apply()
    }

    /**
     * Reset the failed attempts counter for the SPhoto manager to 0.
     */
    fun resetUnlockFailedAttemptsSPManager() {
        prefs.edit().putInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, 0).apply()
    }

    /**
     * Save the provided list of snap photo items for the given screen.
     */
    @Synchronized
    fun saveSPhotoItems(screen: SPhotoManager.Screen, items: LinkedList<SPhotoData>) {
        // Serialize the list to JSON (Gson)
        val jsonItem = Gson().toJson(
            items,
            SPhotoManager.SPHOTO_ITEMS_TYPE
        )
        // Store JSON under the key associated with the screen
        when (screen) {
            // apply() updates the in-memory values at once and writes to disk in the background.
            SPhotoManager.Screen.APPLOCK -> prefs.edit().putString(
                PREF_SNAP_PHOTO_ITEMS_APPLOCK,
                jsonItem
            ).apply()

            SPhotoManager.Screen.ANTITHEFT -> prefs.edit().putString(
                PREF_SNAP_PHOTO_ITEMS_DEVICE,
                jsonItem
            ).apply()
        }
    }

    /**
     * Set the default snap photo state for apps, only if no setting exists yet.
     */
    @Synchronized
    fun setDefaultSPhotoAppsState(activated: Boolean) {
        // Only applies when the app lock setting does not exist yet
        if (!prefs.contains(PREF_SNAP_PHOTO_ENABLED_APPLOCK)) {
            // Both branches store the value of activated. The check above makes this a one-time
            // default that never overrides an existing choice.
            if (activated) {
                setSPhotoEnabled(SPhotoManager.Screen.APPLOCK, true)
            } else setSPhotoEnabled(SPhotoManager.Screen.APPLOCK, false)
        }
    }

    /**
     * Enable or disable snap photo for the provided screen
     * @param screen - which screen preference to change (APPLOCK or ANTITHEFT)
     * @param enable - boolean to enable or disable
     */
    @Synchronized
    fun setSPhotoEnabled(screen: SPhotoManager.Screen, enable: Boolean) {
        // Persist the preference for the chosen screen
        when (screen) {
            SPhotoManager.Screen.APPLOCK -> prefs.edit()
                .putBoolean(PREF_SNAP_PHOTO_ENABLED_APPLOCK, enable).apply()

            SPhotoManager.Screen.ANTITHEFT -> prefs.edit()
                .putBoolean(PREF_SNAP_PHOTO_ENABLED_DEVICE, enable).apply()
        }
    }

    
    /**
     * Each screen is written by its own apply(), one after the other.
     */
    @Synchronized
    fun setSPhotoEnabled(enable: Boolean) {
        setSPhotoEnabled(
            SPhotoManager.Screen.APPLOCK,
            enable
        )
        setSPhotoEnabled(
            SPhotoManager.Screen.ANTITHEFT,
            enable
        )
    }


    /**
     * True once any value was stored, even false. setDefaultSPhotoAppsState() tests the same app
     * lock key.
     */
    fun containsSPhotoSetting(screen: SPhotoManager.Screen): Boolean =
        when (screen) {
            SPhotoManager.Screen.APPLOCK -> prefs.contains(PREF_SNAP_PHOTO_ENABLED_APPLOCK)
            SPhotoManager.Screen.ANTITHEFT -> prefs.contains(PREF_SNAP_PHOTO_ENABLED_DEVICE)
        }


    /**
     * Set the snap photo focus event flag.
     * @param enable - value to persist
     */
    @Synchronized
    fun setSPhotoFocusEvent(enable: Boolean) {
        prefs.edit().putBoolean(PREF_SNAP_PHOTO_FOCUS_EVENT, enable).apply()
    }

    /**
     * Set whether a new snap photo event occurred.
     */
    @Synchronized
    fun setSPhotoNewEvent(newEvent: Boolean) {
        prefs.edit().putBoolean(PREF_SNAP_PHOTO_NEW_EVENT, newEvent).apply()
    }

    /**
     * Enable or disable snap photo uploads to central.
     * @param enable - value to persist
     */
    @Synchronized
    fun setSPhotoUploadEnabled(enable: Boolean) {
        prefs.edit().putBoolean(PREF_SNAP_PHOTO_UPLOAD_CENTRAL, enable).apply()
    }

    /**
     * Mark existing snap photo items' showNotification flag to false for the provided screen
     * App-specific items are matched via the stored app name (an empty name matches all).
     * Device protection operates on every item.
     */
    @Synchronized
    fun updateShowNotificationSPhotoItems(screen: SPhotoManager.Screen, appName: String?) {
        // Read current stored items JSON
        val jsonItem = when (screen) {
            SPhotoManager.Screen.APPLOCK -> prefs.getString(
                PREF_SNAP_PHOTO_ITEMS_APPLOCK,
                ""
            )
            SPhotoManager.Screen.ANTITHEFT -> prefs.getString(
                PREF_SNAP_PHOTO_ITEMS_DEVICE,
                ""
            )
        }
        // Deserialize to LinkedList<SPhotoData>
        val snapPhotoItems = Gson().fromJson<LinkedList<SPhotoData>?>(
            jsonItem,
            SPhotoManager.SPHOTO_ITEMS_TYPE
        ) ?: return

        // Device items must always be cleared. App items only when the name matches the selected one
        if (screen == SPhotoManager.Screen.ANTITHEFT) {
            // When nothing is stored for the screen, the method has already returned without
            // writing anything.
            for (snapPhotoItem in snapPhotoItems) {
                snapPhotoItem.showNotification = false
            }
        } else for (snapPhotoItem in snapPhotoItems) {
            // An empty or null appName clears every item. Otherwise only items whose appName
            // equals it are cleared.
            if (TextUtils.equals(appName, snapPhotoItem.appName) || TextUtils.isEmpty(
                    appName
                )
            ) snapPhotoItem.showNotification =
                false
        }

        // Persist modified items back to shared preferences
        saveSPhotoItems(screen, snapPhotoItems)
    }

    companion object {
        // Keys for SharedPreferences (single source of truth for storage names)
        private const val PREF_SNAP_PHOTO_ENABLED_APPLOCK =
            "PREF_SNAP_PHOTO_ENABLED"
        /**
         * The app lock key above has no suffix. Renaming either key makes stored settings read as
         * unset.
         */
        private const val PREF_SNAP_PHOTO_ENABLED_DEVICE =
            "PREF_SNAP_PHOTO_ENABLED_DEVICE"

        private const val PREF_UNLOCK_FAILED_ATTEMPTS_SPM = "PREF_UNLOCK_SPM_FAILED_ATTEMPTS"

        private const val PREF_SNAP_PHOTO_ITEMS_APPLOCK = "PREF_SNAP_PHOTO_ITEMS_APPLOCK"
        private const val PREF_SNAP_PHOTO_ITEMS_DEVICE = "PREF_SNAP_PHOTO_ITEMS_DEVICE"
        /**
         * Legacy list key; deleteOldSPhotoItems() only removes it and never reads it.
         */
        private const val PREF_SNAP_PHOTO_ITEMS = "PREF_SNAP_PHOTO_ITEMS"
        private const val PREF_SNAP_PHOTO_NEW_EVENT = "PREF_SNAP_PHOTO_NEW_EVENT"
        private const val PREF_SNAP_PHOTO_FOCUS_EVENT = "PREF_SNAP_PHOTO_FOCUS_EVENT"
        private const val PREF_SNAP_PHOTO_UPLOAD_CENTRAL = "PREF_SNAP_PHOTO_UPLOAD_CENTRAL"

        // There should be just one instance SPhotoSettingsManager for this process
        @SuppressLint("StaticFieldLeak")
        private var instance: SPhotoSettingsManager? = null

        // If not null, this is the connect source variable used when initializing the class.
        @SuppressLint("StaticFieldLeak")
        private var source: JSONObject? = null
        /**
         * Guards instance creation and lookup, and dispose().
         */
        private val lock = Any()

        /**
         * Static initialize method - call this once from your startup code to create the manager.
         * It will set instance and source.
         */
        @JvmStatic
        fun initialize(
            context: Context,
            licenseActivator: LicenseActivator?,
            connectSource: JSONObject?
        ): SPhotoSettingsManager = synchronized(lock) {
            // Every call builds a new manager and replaces the stored instance. Older references
            // still use the same preferences file.
            val sphotoSettingsManager =
                SPhotoSettingsManager(context, licenseActivator, connectSource)
            instance = sphotoSettingsManager
            // Kept beside the instance so getSource() returns the value from the latest
            // initialize().
            source = connectSource
            sphotoSettingsManager
        }

        /**
         * Return the static instance of SPhotoSettingsManager.
         * Throws NotInitializedException if initialize() has not been called yet.
         */
        @JvmStatic
        fun getInstance(): SPhotoSettingsManager = synchronized(lock) {
            // Throws until initialize() has run at least once in this process.
            instance ?: throw NotInitializedException("Snap Photo Settings Manager not initialized. Make sure you called initialize() first.")
        }

        /**
         * Return the saved ConnectSource JSON object (may be null).
         */
        @JvmStatic
        fun getSource(): JSONObject? = source
    }
}
