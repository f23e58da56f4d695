package com.bellarix.combocleaner.accessibility;

import org.jetbrains.annotations.NotNull;

/**
 * Receiving side of Observable; callers must pass a non-null event.
 */
public interface Observer {
    /**
     * This method is called when information about an Observable object has been changed.
     *
     * @param ccEvent desired information
     */
    void update(@NotNull CcAccessibilityEvent ccEvent);
}
