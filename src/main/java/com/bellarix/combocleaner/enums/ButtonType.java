/*
 * Button styles, each with an int code from 0 to 8 that equals its position in the declaration and
 * is returned by getValue.
 */
package com.bellarix.combocleaner.enums;

public enum ButtonType {
    BUY_FULL_SIZE(0),
    BUY(1),
    FILLED(2),
    BORDERED(3),
    TEXT_ONLY_FULL_SIZE(4),
    TEXT_ONLY(5),
    FILLED_INLINE(6),
    BORDERED_INLINE(7),
    BORDERED_LOADER(8);


    private final int value;

    ButtonType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
