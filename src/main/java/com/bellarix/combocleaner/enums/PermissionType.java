/*
 * Four permission kinds with no attached codes; their ordinals follow declaration order.
 */
package com.bellarix.combocleaner.enums;

public enum PermissionType {
    USAGE,
    STORAGE,
    ACCESSIBILITY,
    NOTIFICATIONS
}
