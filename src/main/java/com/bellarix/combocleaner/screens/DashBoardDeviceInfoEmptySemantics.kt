package com.bellarix.combocleaner.screens

import c2.v_2

/**
 * Ignores its argument, so applying it changes nothing on the value.
 */
private object DashBoardDeviceInfoEmptySemantics : (v_2) -> Unit {
    override fun invoke(p0: v_2) {
    }
}
