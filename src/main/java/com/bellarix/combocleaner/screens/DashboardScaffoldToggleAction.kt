package com.bellarix.combocleaner.screens

import l0.a2_2
import l0.x3_2
import w7.d0_2
import w7.e0_2
import y5.f_2

private class DashboardScaffoldToggleAction(
    private val scope: d0_2,
    private val scaffoldState: x3_2,
) : () -> Unit {
    override fun invoke() {
        // The drawer calls suspend, so the toggle runs in the given scope.
        e0_2.t(scope) {
            // Opens the drawer when it is closed, otherwise closes it
            if (scaffoldState.a.a.g.getValue() == a2_2.Closed) {
                f_2.l(scaffoldState.a.a, a2_2.Open)
            } else {
                // Any state other than Closed lands here.
                scaffoldState.a.b()
            }
        }
    }
}
