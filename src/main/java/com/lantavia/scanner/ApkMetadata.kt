/*
 * Holds one cached APK's path, last seen size, last event time and scan state.
 */
package com.lantavia.scanner

data class ApkMetadata(
    val filePath: String,
    var size: Long,
    var lastEventTimestamp: Long,
    var state: CacheElementState,
)
