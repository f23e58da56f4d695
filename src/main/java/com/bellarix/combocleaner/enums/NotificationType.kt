/*
 * Assigns each notification kind a numeric code and classifies it by membership in three fixed
 * lists: delayed, auto-closable and settings-dependent. The instance checks only test list
 * membership, so one type can match several checks at once.
 */
package com.bellarix.combocleaner.enums

enum class NotificationType(val value: Int) {
    ON_MOUNT_INFECTED(0),
    /**
     * Code 1 is unused, so the values jump from 0 to 2.
     */
    ON_MOUNT_CLEAN(2),
    ON_INSTALL_INFECTED(3),
    ON_INSTALL_CLEAN(4),
    ACCESSIBILITY_HELPER(5),
    CACHE_CLEANER(6),
    FORCE_CLOSE(7),
    CHROME_NOTIFICATION_CLEANER(8),
    MEDIA_SCANNED(9),
    BACKGROUND_WORKER_CLEANER_SCANNED(10),
    BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD(11),
    BACKGROUND_WORKER_ANTIVIRUS_SCANNED(12);

    companion object {
        // Delayed notification types
        private val delayedTypes = listOf(
            MEDIA_SCANNED,
            BACKGROUND_WORKER_CLEANER_SCANNED,
            BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD,
            BACKGROUND_WORKER_ANTIVIRUS_SCANNED
        )

        /**
         * Only the two clean-result types are listed here; their infected counterparts are not.
         */
        private val autoCloseTypes = listOf(
            ON_INSTALL_CLEAN,
            ON_MOUNT_CLEAN
        )

        /**
         * ON_MOUNT_CLEAN and ON_INSTALL_CLEAN are also in autoCloseTypes, so they pass both
         * checks.
         */
        private val dependsOnSettingsTypes = listOf(
            ON_MOUNT_CLEAN,
            MEDIA_SCANNED,
            ON_INSTALL_CLEAN,
            BACKGROUND_WORKER_CLEANER_SCANNED,
            BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD,
            BACKGROUND_WORKER_ANTIVIRUS_SCANNED
        )
        fun fromInt(value: Int): NotificationType {
            // Throws NoSuchElementException for codes with no entry, such as 1 or 13.
            return NotificationType.values().first { it.value == value }
        }
    }

    // Method to check if the type is a delayed type
    fun isDelayed(): Boolean {
        return delayedTypes.contains(this)
    }

    fun isAutoClosable(): Boolean {
        return autoCloseTypes.contains(this)
    }

    // Function to check if the notification type depends on any setting
    fun isSettingsDepended(): Boolean {
        return dependsOnSettingsTypes.contains(this)
    }
}
