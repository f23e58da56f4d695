package com.bellarix.combocleaner.stations.license

import com.bellarix.combocleaner.R

/**
 * Licence status codes of the licence server (status_code of a response, status of a licence
 * token). Only VALID_PREMIUM and VALID_TRIAL are valid; any code not listed is OTHER_ERROR, which
 * is invalid, so an unknown answer never grants anything.
 */
enum class ResponseCodes(val code: Int, val isValid: Boolean, val errorMsg: Int?, val appType: AppType) {
    NO_LICENSE(0, false, null, AppType.FREE),
    VALID_PREMIUM(1, true, R.string.LicenseWasActivated, AppType.PREMIUM),
    VALID_TRIAL(2, true, R.string.LicenseWasActivated, AppType.TRIAL),
    INVALID_KEY(3, false, R.string.InvalidLicKey, AppType.FREE),
    TRIAL_EXPIRED(4, false, R.string.TrialExpiredLicKeyError, AppType.FREE),
    FULL_EXPIRED(5, false, R.string.FullExpiredLicKeyError, AppType.FREE),
    ACTIVATIONS_EXCEEDED(6, false, R.string.NumberOfActivationsExceededLicKeyError, AppType.FREE),
    KEY_DISABLED(7, false, R.string.ActivationKeyDisabledLicKeyError, AppType.FREE),
    DEVICE_DISABLED(8, false, R.string.ActivationDisabledOnDeviceLicKeyError, AppType.FREE),
    NEEDS_ONLINE_CHECK(9, false, R.string.NeedsOnlineCheckLicKeyError, AppType.FREE),
    TRIAL_NOT_SUPPORTED(10, false, R.string.TrialNotSuportedOnMobiles, AppType.FREE),
    OTHER_ERROR(-1, false, R.string.OtherLicKeyError, AppType.FREE);

    companion object {
        fun fromInt(code: Int): ResponseCodes {
            return entries.firstOrNull { it.code == code } ?: OTHER_ERROR
        }
    }
}
