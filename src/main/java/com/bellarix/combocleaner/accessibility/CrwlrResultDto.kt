package com.bellarix.combocleaner.accessibility

/**
 * Result of an accessibility crawl; ChromeNotificationsNew reports none.
 */
class CrwlrResultDto
