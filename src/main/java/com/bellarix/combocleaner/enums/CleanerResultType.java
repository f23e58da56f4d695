/*
 * Kinds of cleaner result entry; no codes are attached, so only the ordinal, set by declaration
 * order, tells them apart.
 */
package com.bellarix.combocleaner.enums;

public enum CleanerResultType {
    PATH,
    HIDDEN_CACHE,
    VISIBLE_CACHE,
    SECTION,
    THUMBNAIL,
    EMPTY_FOLDER,
    DOWNLOADS,
    DUPLICATE_FILE_SECTION,
    DUPLICATE_FILE_GROUP,
    DUPLICATE_FILE,
    NOTIFICATION;

}
