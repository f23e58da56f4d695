package com.bellarix.combocleaner.screens

import l0.x3_2

/**
 * Suspends until the call returns, so it must run inside a coroutine.
 */
private suspend fun awaitScaffoldDrawer(scaffoldState: x3_2) = scaffoldState.a.b()
