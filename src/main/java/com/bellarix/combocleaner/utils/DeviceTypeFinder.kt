/*
 * Treats a device as a tablet when its screen size class is large or extra large; an exception
 * while reading the configuration is printed and gives false.
 */
package com.bellarix.combocleaner.utils

import android.content.Context
import android.content.res.Configuration

object DeviceTypeFinder {

    @Suppress("DEPRECATION")
    private fun isTabletByResources(context: Context): Boolean {
        return context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun isTablet(context: Context): Boolean {
        return try {
            isTabletByResources(context)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
