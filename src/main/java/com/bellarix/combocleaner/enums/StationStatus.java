/*
 * Station statuses; IDLE is the one that Feature.waitTillAllIdle waits for.
 */
package com.bellarix.combocleaner.enums;

public enum StationStatus {
    IDLE,
    STARTED,
    RESULTS,
    CLEANING,
    FINISHED,
    EMPTY_RESULT
}
