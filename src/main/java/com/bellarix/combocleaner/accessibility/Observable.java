package com.bellarix.combocleaner.accessibility;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations decide how duplicate subscribes or unknown unsubscribes behave.
 */
public interface Observable {
    /**
     * Attach an observer.
     */
    void subscribe(@NotNull Observer observer);

    /**
     * Detach an observer.
     */
    void unsubscribe(@NotNull Observer observer);
}
