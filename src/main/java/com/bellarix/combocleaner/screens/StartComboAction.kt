/*
 * An action object that starts the combo station when invoked.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.stations.ComboStation

internal object StartComboAction : () -> Unit {
    override fun invoke() {
        ComboStation.start()
    }
}
