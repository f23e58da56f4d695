/*
 * Opens the system uninstall screen for the selected item whose package equals
 * DemoApp.packageName(), and ignores the result. If no such item is selected, or no activity can
 * handle the delete intent, it calls clearSelected(0) instead.
 */
package com.bellarix.combocleaner.stations

import android.content.Intent
import android.net.Uri

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.CleanerResultItemUiState

internal object UninstallSelectedAction : () -> Unit {
  override fun invoke() {
    val packageName = DemoApp.packageName()
    val item = InstalledAppsStation.currentResultList().find { item ->
      val model = item.uiState.value as CleanerResultItemUiState

      model.selected &&
          model.packageName == packageName
    }
    if (item != null) {
      val intent = Intent("android.intent.action.DELETE")
      // The package: URI names the app the delete action should remove.
      intent.data = Uri.parse("package:$packageName")

      val activity = DemoApp.activity
      // With no current activity, nothing is launched and clearSelected is not called.
      if (activity != null) {
        if (intent.resolveActivity(activity.packageManager) != null) {
          activity.launchIntent(UninstallResultIgnore)
            .launch(intent)
        } else InstalledAppsStation.clearSelected(0)
      }
    } else InstalledAppsStation.clearSelected(0)
  }
}
