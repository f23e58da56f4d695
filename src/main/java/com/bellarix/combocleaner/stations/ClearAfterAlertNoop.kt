/*
 * A zero-argument callback whose invocation has no effect.
 */
package com.bellarix.combocleaner.stations

class ClearAfterAlertNoop : Function0<Unit> {
    override operator fun invoke() {
        /* no-op */
    }
}
