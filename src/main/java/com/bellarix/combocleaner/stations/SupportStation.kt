/*
 * Holds the support form in a StateFlow. Every edit is passed through validated, which recomputes
 * formValid from all fields and the remaining attachment budget. Files are picked with the system
 * document picker, and removing one recomputes that budget. sendMessage checks the form again,
 * sets CLEANING and reads each attachment in the background. It Base64-encodes them, sends
 * everything through WebClient.sendEmail and then sets FINISHED. clear restores an empty form and
 * IDLE.
 */
package com.bellarix.combocleaner.stations

import android.content.Intent
import android.util.Base64
import android.util.Patterns
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CcFile
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.entities.EmailAttachmentModel
import com.bellarix.combocleaner.entities.EmailModel
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.WebClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Support form: name, e-mail, subject and message, with attachments up to 10 MB in total. The
 * status leaves IDLE once the message is sent.
 */
object SupportStation : StationBase<CleanerResultItem>() {
    init {
        screenRoute = Screen.SupportScreen.route
        titleResId = R.string.SupportStationTitle
        icon = R.drawable.ic_support
        onlyForSideMenu = true
    }

    /**
     * Decimal bytes: 10,000,000, not 10 × 1024 × 1024.
     */
    private const val MAX_ATTACHMENTS_SIZE = 10_000_000L

    internal val _uiSupportState = MutableStateFlow(SupportStationUiState())
    val supportUiState: StateFlow<SupportStationUiState> = _uiSupportState.asStateFlow()

    /**
     * Bytes still free for attachments; negative once the files are too big.
     */
    fun countAttachmentsSize(files: List<CcFile>): Long {
        // Files of 4,000,000 and 7,000,000 bytes give -1,000,000, which makes the form invalid.
        return MAX_ATTACHMENTS_SIZE - files.sumOf { it.bytes }
    }

    internal fun validated(state: SupportStationUiState): SupportStationUiState {
        // All conditions must hold; a remaining budget of exactly 0 is still valid.
        return state.copy(
            formValid = state.name.isNotBlank() &&
                    Patterns.EMAIL_ADDRESS.matcher(state.email).matches() &&
                    state.subject.isNotBlank() &&
                    state.message.isNotBlank() &&
                    state.attSizeRemaining >= 0
        )
    }

    /**
     * update with a lambda retries if the state changed concurrently, so each field edit is
     * applied together with its revalidation.
     */
    fun nameChanged(name: String) = _uiSupportState.update { validated(it.copy(name = name)) }

    fun emailChanged(email: String) = _uiSupportState.update { validated(it.copy(email = email)) }

    fun subjectChanged(subject: String) = _uiSupportState.update { validated(it.copy(subject = subject)) }

    fun messageChanged(message: String) = _uiSupportState.update { validated(it.copy(message = message)) }

    fun attacheFile() {
        val activity = DemoApp.activity ?: return
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        Run.launchOnMainThread {
            activity.launchIntent(AttachFileCallback(activity)).launch(intent)
        }
    }

    fun removeAttachedFile(file: CcFile) {
        // List minus removes only the first element equal to file.
        val newList = _uiSupportState.value.attacheFiles - file
        _uiSupportState.update {
            validated(it.copy(attacheFiles = newList, attSizeRemaining = countAttachmentsSize(newList)))
        }
    }

    fun sendMessage() {
        val state = _uiSupportState.value
        // Rechecks the snapshot; an invalid form returns without changing the status.
        if (!validated(state).formValid) return
        updateStatus(StationStatus.CLEANING)
        Run.launch {
            val resolver = DemoApp.contentResolver()
            // Uses the snapshot taken before launch, so later edits are not sent. Files with no
            // URI or an unreadable stream are silently dropped. NO_WRAP produces a single line
            // with no line breaks.
            val attachments = state.attacheFiles.mapNotNull { file ->
                val bytes: ByteArray = file.uri?.let { uri -> resolver?.openInputStream(uri)?.use { it.readBytes() } }
                    ?: return@mapNotNull null
                EmailAttachmentModel(file.title, Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            WebClient.sendEmail(EmailModel(state.subject, state.email, state.name, state.message, attachments))
            // FINISHED is set once sendEmail returns.
            updateStatus(StationStatus.FINISHED)
        }
    }

    fun clear() {
        // Direct assignment replaces every field, including the attachments and the budget.
        _uiSupportState.value = SupportStationUiState()
        updateStatus(StationStatus.IDLE)
    }
}
