// Stand-in for the Kotlin extension Mat.at of the OpenCV Android AAR (org/opencv/core/MatAt.kt), which the desktop
// org.openpnp:opencv jar lacks; it forwards to the Java Mat.at(Class, row, col) that the jar has.
package org.opencv.core

inline fun <reified T : Any> Mat.at(row: Int, col: Int): Mat.Atable<T> =
    this.at(T::class.javaObjectType, row, col)
