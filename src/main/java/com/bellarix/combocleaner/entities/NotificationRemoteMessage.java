/*
 * An immutable, Serializable message with a notification id, an optional duration and an optional
 * JSON string of results, all fixed at construction.
 */
package com.bellarix.combocleaner.entities;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public final class NotificationRemoteMessage implements Serializable {
    public static final int $stable = 0;
    private final int notificationId;

    /**
     * Boxed Long, so a missing duration reads as null rather than 0.
     */
    @Nullable
    private final Long duration;

    /**
     * Kept as a raw String; nothing here parses or checks the JSON.
     */
    @Nullable
    private final String resultListJson;

    public NotificationRemoteMessage(int notificationId, @Nullable Long duration, @Nullable String resultListJson) {
        this.notificationId = notificationId;
        this.duration = duration;
        this.resultListJson = resultListJson;
    }

    @Nullable
    public final Long getDuration() {
        return this.duration;
    }

    public final int getNotificationId() {
        return this.notificationId;
    }

    @Nullable
    public final String getResultListJson() {
        return this.resultListJson;
    }
}
