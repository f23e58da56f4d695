/*
 * Two usage intervals, DAY and WEEK, with no attached codes.
 */
package com.bellarix.combocleaner.enums;

public enum UsageInterval {
    DAY,
    WEEK
}
