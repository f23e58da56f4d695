/*
 * Button callback that opens the buy screen through openBuyScreen.
 */
package com.bellarix.combocleaner.screens.media

import com.bellarix.combocleaner.screens.openBuyScreen

val MediaResultMediaStationItemBuyAction: () -> Unit = {
    openBuyScreen()
}
