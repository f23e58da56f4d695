/*
 * Holds the support form's text fields, validity flag, attached files and remaining attachment
 * allowance, which starts at 10000000.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.entities.CcFile

data class SupportStationUiState(
  var name: String = "",
  var email: String = "",
  var subject: String = "",
  var message: String = "",
  var formValid: Boolean = false,
  var attacheFiles: List<CcFile> = emptyList(),
  var attSizeRemaining: Long = 10000000L
)
