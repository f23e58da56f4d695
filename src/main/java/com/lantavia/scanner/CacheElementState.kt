/*
 * Lists the states a cached element can take as plain constants.
 */
package com.lantavia.scanner

enum class CacheElementState {
    NEW_EVENT,
    SCAN_IN_PROGRESS,
    SCAN_FINISHED,
    NEW_EVENT_DIFFERENT_SIZE,
}
