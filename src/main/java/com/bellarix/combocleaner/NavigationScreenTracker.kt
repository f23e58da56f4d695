/*
 * Listens for navigation destination changes and records each destination's route under the custom
 * key currentScreen. When a destination has no route, it writes "?" instead, so the key is never
 * left stale.
 */
package com.bellarix.combocleaner

import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.NavDestination

import com.bellarix.combocleaner.utils.CcUtils

object NavigationScreenTracker : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?
        ) {
            CcUtils.firebaseSetCustomKeys("currentScreen", destination.route ?: "?")
        }
    }
