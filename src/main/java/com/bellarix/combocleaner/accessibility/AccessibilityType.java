/*
 * Accessibility states, each with a fixed int code that getValue returns.
 */
package com.bellarix.combocleaner.accessibility;

public enum AccessibilityType {
    /**
     * The codes are not consecutive: NONE is -1 and NO_SERVICE is 4.
     */
    NONE(-1),
    WIN_CHANGED(0),
    SCROLLED(1),
    NO_SERVICE(4),
    INITIALIZED(8);


    private final int value;

    AccessibilityType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
