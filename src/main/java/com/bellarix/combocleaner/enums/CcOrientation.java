/*
 * Three orientations, each with an int code from 0 to 2 that matches its declaration order.
 */
package com.bellarix.combocleaner.enums;

public enum CcOrientation {
    PORTRAIT(0),
    LANDSCAPE(1),
    BOOK(2);


    private final int value;

    CcOrientation(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
