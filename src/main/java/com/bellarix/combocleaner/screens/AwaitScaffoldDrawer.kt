/*
 * Closes the scaffold's drawer; as a suspend call, it must run inside a coroutine.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.material.ScaffoldState

internal suspend fun awaitScaffoldDrawer(scaffoldState: ScaffoldState) = scaffoldState.drawerState.close()
