package com.bellarix.combocleaner.stations.license

import com.bellarix.combocleaner.utils.SharedPreferences
import kotlinx.serialization.Serializable

@Serializable
class ActivationRequest(
  var activation_key: String,
  var bundle_id: String? = null,
  var device_hash: String? = null,
  var version: Int? = null
) {
  // Passed-in values are always replaced by the app's own ones
  init {
    // The bundle id is always sent upper-cased, never as the lowercase literal.
    bundle_id = "com.bellarix.combocleaner.phonecleaner".uppercase()
    device_hash = SharedPreferences.jgbvnhg
    version = 10148
  }
}
