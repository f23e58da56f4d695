/*
 * A top bar action that navigates to the support screen route.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.stations.SupportStation

internal object TopBarSupportAction : () -> Unit {
    override fun invoke() {
        // With no current activity, the tap does nothing.
        val activity: MainActivity? = DemoApp.activity
        activity?.navigate(SupportStation.screenRoute)
    }
}
