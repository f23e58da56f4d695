package com.bellarix.combocleaner.stations.license

/**
 * What the licence allows: FREE without a valid licence, TRIAL or PREMIUM by the licence status.
 */
enum class AppType {
    FREE,
    TRIAL,
    PREMIUM
}
