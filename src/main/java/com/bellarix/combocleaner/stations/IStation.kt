/*
 * Contract for a station: display metadata, an observable StationUiState, and calls to prepare,
 * scan, start over, stop and tear down.
 */
package com.bellarix.combocleaner.stations

import kotlinx.coroutines.flow.StateFlow

interface IStation {

    val titleResId: Int

    val screenRoute: String

    val icon: Int

    val baseUiState: StateFlow<StationUiState>

    val onlyForSideMenu: Boolean

    fun prepare()

    fun scan(scanFinishCallback: (() -> Unit)? = null)

    fun startOver()

    fun stop()

    fun onDestroyed()
}
