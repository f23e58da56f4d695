package com.bd.android.shared.eventbus;

/**
 * Events posted on the default EventBus.
 */
public class Events {
    /**
     * The cloud refused the client's credentials.
     */
    public static class InvalidCredentials {
        public final String reason;

        public InvalidCredentials(String reason) {
            this.reason = reason;
        }
    }
}
