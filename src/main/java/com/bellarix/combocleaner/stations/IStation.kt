package com.bellarix.combocleaner.stations

import app.positive.s0_2

interface IStation {

    val titleResId: Int

    val screenRoute: String

    val icon: Int

    val baseUiState: s0_2<*>

    val onlyForSideMenu: Boolean

    fun prepare()

    /**
     * The callback is optional; ComboStation calls scan() without one.
     */
    fun scan(scanFinishCallback: (() -> Unit)? = null)

    fun startOver()

    fun stop()

    fun onDestroyed()
}
