/*
 * A one-constant enum whose Antivirus entry carries the int code 0, read through getValue.
 */
package com.bellarix.combocleaner.entities;

public enum CurrentItemType {
    Antivirus(0);


    private final int value;

    CurrentItemType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
