/*
 * Represents one antivirus finding as a cleaner result, built either from a scanner ResultInfo or
 * from a status-bar notification. The init block resets the shared UI state first. Each secondary
 * constructor then overwrites part of that state through _uiState.update, so the init values hold
 * only where a constructor leaves them alone. Only the ResultInfo path calls genMd5, which fills
 * the md5 field when the scan result brought none.
 */
package com.bellarix.combocleaner.entities

import android.service.notification.StatusBarNotification
import com.lantavia.scanner.ResultInfo
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.enums.CleanerResultType
import com.bellarix.combocleaner.extensions.getApplicationInfoChecked
import com.bellarix.combocleaner.extensions.md5
import com.bellarix.combocleaner.utils.AntivirusUtils
import kotlinx.coroutines.flow.update
import java.io.File

class AntivirusItem() : CleanerResultItem() {
    var threatName = ""
    /**
     * Stays -1, with an empty threat name and status 0, when only the no-argument constructor is
     * used.
     */
    var threatTypeResId = -1
    private var sbm: StatusBarNotification? = null
    var threatStatus = 0
    private var resultInfo: ResultInfo? = null

    init {
        _uiState.update {
            it.copy(
                hasAntivirusResult = true,
                isSelected = false,
                isResultInfo = false,
                timeToAutoClose = 0,
                words = emptyList(),
                progress = 0,
                size = 0,
                isLoading = false
            )
        }
        parent = null
    }

    constructor(iResultInfo: ResultInfo) : this() {
        this.resultInfo = iResultInfo
        // A missing threat name becomes "Unknown". packageName and processName both take the
        // scanned package, or an empty string.
        threatName = iResultInfo.sThreatName ?: "Unknown"
        threatTypeResId = AntivirusUtils.getTypeResId(iResultInfo)
        threatStatus = iResultInfo.result
        _uiState.update {
            it.copy(
                isResultInfo = true,
                type = CleanerResultType.PATH,
                packageName = resultInfo?.sPackage ?: "",
                processName = resultInfo?.sPackage ?: "",
                md5 = resultInfo?.md5 ?: ""
            )
        }
        // Runs after the state copy, so it sees the md5 from the scan result and leaves a
        // non-empty one untouched.
        genMd5()
    }

    constructor(iSbm: StatusBarNotification, link: String) : this() {
        this.sbm = iSbm
        _uiState.update {
            it.copy(
                processName = link,
                type = CleanerResultType.NOTIFICATION,
                packageName = iSbm.packageName,
                timeToAutoClose = 4000
            )}
        this.threatName = link
        // The fixed status 8 is what getTypeResId receives for every notification finding.
        threatStatus = 8
        threatTypeResId = AntivirusUtils.getTypeResId(threatStatus)
    }

    // File paths are only marked for hashing; packages are hashed from their APK,
    // falling back to the hash of the package name.
    private fun genMd5() {
        if (_uiState.value.md5 == "") {
            if (_uiState.value.path.contains("/")) {
                val file = File(_uiState.value.path)
                // A file longer than 1 byte is marked "Generating" for later hashing; an empty or
                // missing file gets an empty md5.
                _uiState.update { it.copy(md5 = if (file.length() > 1) "Generating" else "") }
            } else {
                val md5: String
                md5 = try {
                    val packageManager = DemoApp.packageManager()
                    if (packageManager != null) {
                        val applicationInfo = packageManager.getApplicationInfoChecked(_uiState.value.packageName)
                        applicationInfo?.let {
                            val file = File(it.publicSourceDir)
                            file.md5() ?: _uiState.value.packageName.md5()
                        } ?: _uiState.value.packageName.md5()
                    } else {
                        _uiState.value.packageName.md5()
                    }
                } catch (e: Exception) {
                    _uiState.value.packageName.md5()
                }
                _uiState.update { it.copy(md5 = md5) }
            }
        }
    }
}
