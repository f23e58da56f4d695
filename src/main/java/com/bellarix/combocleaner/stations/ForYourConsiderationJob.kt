package com.bellarix.combocleaner.stations

/**
 * Scan job that refreshes the consideration results.
 */
object ForYourConsiderationJob: () -> Unit {
    /**
     * Function object so the refresh can be queued as a () -> Unit job.
     */
    override fun invoke() {
        CleanerStation.updateForYourConsideration()
    }
}
