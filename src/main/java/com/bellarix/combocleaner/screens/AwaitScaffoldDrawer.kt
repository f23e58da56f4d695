package com.bellarix.combocleaner.screens

import androidx.compose.material.ScaffoldState

/**
 * Suspends until the call returns, so it must run inside a coroutine.
 */
private suspend fun awaitScaffoldDrawer(scaffoldState: ScaffoldState) = scaffoldState.drawerState.close()
