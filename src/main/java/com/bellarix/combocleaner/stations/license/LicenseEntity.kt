/*
 * Models stored license data. The companion's loadFrom rebuilds an entity from an encrypted
 * string, using a key read from SharedPreferences. The integer status maps through ResponseCodes
 * to an AppType, and isLicenceTestable holds only for PREMIUM. These getters recompute on each
 * read, so changing status changes appType at once.
 */
package com.bellarix.combocleaner.stations.license

import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.utils.EncryptorHelper
import com.bellarix.combocleaner.utils.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class LicenseEntity(

    var activation_hash: String = "",
    var activation_key: String = "",
    var lastcheck_ms: UInt = 0u,
    var status: Int = 0,
    var tag1: String = "",
    var tag2: String = "",
    var tag3: String = "",
    var valid_until_ms: UInt = 0u,

    ) {

    val appType: AppType get() {
        val result = statusEnum.appType
        // In debug builds a trial is reported as premium, so isLicenceTestable is true there too.
        if( result == AppType.TRIAL && Constants.isDebug ) return AppType.PREMIUM
        return result
    }
    val statusEnum: ResponseCodes get() {
        return ResponseCodes.fromInt(status)
    }
    val isLicenceTestable: Boolean get() {
        return appType == AppType.PREMIUM
    }

    companion object {
        // Decrypts the stored text and parses it; any failure yields an empty entity
        fun loadFrom(text: String): LicenseEntity {
            try{
                val deattrep  = EncryptorHelper.decrypt(text, SharedPreferences.jgbvnhg  )
                // The default Json instance rejects unknown keys by throwing, which also leads to
                // the fallback below.
                val dataObj = Json.decodeFromString(serializer(), deattrep)
                return dataObj
            }catch (e: Exception){
                val dataObj = LicenseEntity()
                return  dataObj
            }

        }

    }
}
