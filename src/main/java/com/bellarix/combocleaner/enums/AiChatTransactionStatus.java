/*
 * Stages of an AI chat transaction, each with an int code from 0 to 2 in declaration order.
 */
package com.bellarix.combocleaner.enums;

public enum AiChatTransactionStatus {
    REQUESTED(0),
    API_FINISHED(1),
    FINISHED(2);


    private final int value;

    AiChatTransactionStatus(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
