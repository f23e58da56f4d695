/*
 * Opens the license alert through the license station when invoked.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.stations.license.LicenseStation

internal object ShowLicenseAlertAction : () -> Unit {

    override fun invoke() {
        LicenseStation.showLicenseAlert()
    }
}
