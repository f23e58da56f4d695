/*
 * String extensions that treat the receiver as a file path, a package name, text to hash or an
 * email address.
 */
package com.bellarix.combocleaner.extensions

import android.util.Patterns
import android.webkit.MimeTypeMap
import com.bd.android.shared.BDHashing
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.utils.AppNameGetter
import java.io.File

// The receiver is a file path
fun String.delete(): Boolean = File(this).delete()

/**
 * The result is lowercased, so "a.JPG" gives "jpg"; a path with no dot gives an empty string.
 */
fun String.getExtension(): String = File(this).extension.lowercase()

/**
 * An unknown extension gives an empty string rather than null.
 */
fun String.getMimeType(): String = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension()) ?: ""

// The receiver is a package name
fun String.getAppName(retry: Boolean = false): String = AppNameGetter.getName(this, retry)

fun String.isPackageInstalled(): Boolean = DemoApp.packageManager()?.getPackageInfoChecked(this) != null

fun String.md5(): String = BDHashing.doMd5(this)

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
