/*
 * A suspending extension run at creation that delegates straight to the activity's
 * checkOrientation.
 */
package com.bellarix.combocleaner

internal suspend fun MainActivity.checkOrientationOnCreate() {

    checkOrientation()

}
