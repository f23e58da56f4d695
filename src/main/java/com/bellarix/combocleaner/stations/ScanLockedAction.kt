/*
 * Calls startScan with the callback while holding scanLock, so two invocations never run startScan
 * concurrently.
 */
package com.bellarix.combocleaner.stations

import kotlin.concurrent.withLock

class ScanLockedAction (
    private val callBack: (() -> Unit)
): () -> Unit {
    override fun invoke() {
        CleanerStation.scanLock.withLock {
            CleanerStation.startScan(callBack)
        }
    }
}
