/*
 * Toggles the scaffold drawer when invoked, launching on the given scope because the drawer's open
 * and close are suspend calls.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.material.DrawerValue
import androidx.compose.material.ScaffoldState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardScaffoldToggleAction(
    private val scope: CoroutineScope,
    private val scaffoldState: ScaffoldState,
) : () -> Unit {
    override fun invoke() {
        // The drawer state is read inside the launched coroutine, so the choice uses its value
        // when the coroutine runs.
        scope.launch {
            // Opens the drawer when it is closed, otherwise closes it
            if (scaffoldState.drawerState.currentValue == DrawerValue.Closed) {
                scaffoldState.drawerState.open()
            } else {
                scaffoldState.drawerState.close()
            }
        }
    }
}
