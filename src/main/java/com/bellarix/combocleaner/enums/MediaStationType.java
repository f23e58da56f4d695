/*
 * Media station modes with no codes; NONE comes first, so its ordinal is 0.
 */
package com.bellarix.combocleaner.enums;

public enum MediaStationType  {
    NONE,
    SIMILAR,
    BRIGHTNESS,
    BAD_QUALITY,
    OLD
}
