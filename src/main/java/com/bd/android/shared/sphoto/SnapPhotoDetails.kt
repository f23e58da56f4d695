/*
 * Immutable record of one snap photo: its file, capture timestamp, and optional package and app
 * names.
 */
package com.bd.android.shared.sphoto

import java.io.File

data class SnapPhotoDetails(val fileName: String, val fileObject: File, val timestamp: Long, val packageName: String?, val appName: String?)
