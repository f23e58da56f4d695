/*
 * Keeps one app-wide licence state: it loads a stored activation response, checks it, and rechecks
 * it with a licence server every hour. Both user input from the key dialog and timer rechecks go
 * through sendRequest, which fills activationResponse.data with the server reply. handleData then
 * parses that reply, checks its status and RSA signature, and passes the outcome to updateLicense.
 * updateLicense saves or deletes the stored response, replaces licence, stops the timer when
 * needed and refreshes billing. On creation, the stored data is loaded and handled first, so
 * licence is set before the first recheck and the timer run.
 */
package com.bellarix.combocleaner.stations.license

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.alertButtonColor
import com.bellarix.combocleaner.utils.NetworkAsyncCall
import com.bellarix.combocleaner.utils.RSAHelper
import com.bellarix.combocleaner.utils.Run
import java.util.Timer
import java.util.TimerTask
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json

object LicenseStation {

    /**
     * Reflects whatever licence updateLicense last assigned.
     */
    val appType : AppType
        get() {
            return licence.appType
        }

    /**
     * A single shared instance; every server reply overwrites its data field before it is handled
     * and possibly saved.
     */
    internal var activationResponse = ActivationResponse()
    private var licence = LicenseEntity()
    private var timer : Timer? = null
    private var errorMessage : Int? = null

    init {
        // If the database is unavailable or empty, this falls back to an empty response, which
        // handleData rejects at the blank-data check.
        activationResponse = DemoApp.dbHandler()?.getLicense() ?: ActivationResponse()
        handleData(activationResponse) { _, _ -> }
        // Rechecks the loaded key at once, because startTimer skips its own first tick.
        fireTimer()
        startTimer()
    }

    // ——————————————————————————————————————————————————————————————————————————————
    //  Activate license by user action
    // ——————————————————————————————————————————————————————————————————————————————
    fun license_activate(key : String, callback: (Boolean, Int?) -> Unit) {
        sendRequest("verify/",key, callback)
    }

    /**
     * Used by the timer; its outcome reaches the app only through updateLicense.
     */
    private fun license_activate(key : String) {
        sendRequest("verify/",key) { _, _ -> }
    }

    fun license_deactivate() {
        // The reply goes through handleData like any other, so the stored licence is replaced
        // according to its status.
        sendRequest("deactivate/", licence.activation_key) { _, _ ->
        }
    }

    // ——————————————————————————————————————————————————————————————————————————————
    //  Timer
    // ——————————————————————————————————————————————————————————————————————————————
    internal fun fireTimer() {
        if (licence.isLicenceTestable) {
            val key = licence.activation_key
            license_activate(key)
        }
    }

    internal fun handleData(response : ActivationResponse, e_ : (Boolean, Int?) -> Unit) {
        val data = response.data
        var statusMessage : Int? = R.string.OtherLicKeyError
        // Blank data reports the generic error and leaves licence and errorMessage unchanged.
        if (data.isNullOrBlank()) {
            response.data = null
            e_(false, statusMessage)
            return
        }
        var result = ActivationResponse()
        // Parse errors are swallowed, which leaves result as a default instance that then goes
        // through the status check.
        try {
            result = Json.decodeFromString(ActivationResponse.serializer(), data)
        } catch (ex : Exception) {
        }
        // A rejected status clears the licence. The caller's callback is called here, so the no-op
        // lambda keeps updateLicense from reporting a second time.
        if (!result.status.isValid) {
            statusMessage = result.status.errorMsg
            errorMessage = statusMessage
            e_(false, statusMessage)
            updateLicense(LicenseEntity(), response) { _, _ -> }
            return
        }
        val token = result.token
        val signature = result.signature
        val pubkey = result.signature_pubkey
        // An empty token or a failed signature reports the generic error but keeps the current
        // licence and the stored response.
        if (token == "") {
            errorMessage = statusMessage
            e_(false, statusMessage)
            return
        }
        val isVerified = RSAHelper.verify(token, signature, pubkey)
        if (!isVerified) {
            errorMessage = statusMessage
            e_(false, statusMessage)
            return
        }
        errorMessage = null
        // This local shadows the property; updateLicense is what stores it.
        val licence = LicenseEntity.loadFrom(token)
        updateLicense(licence, response, e_)
    }

    // ==============================================================================
    // Network license request
    // ==============================================================================
    private fun sendRequest(action : String, key : String, e_ : (Boolean, Int?) -> Unit) {
        errorMessage = null
        // Starts with the generic error until handleData decides the real one.
        errorMessage = R.string.OtherLicKeyError

        // The request runs off the caller's thread. UI callers must switch to the main thread
        // themselves, as showLicenseAlert does.
        Run.launch {
            val request = ActivationRequest(key)
            val bodyMessage = Json.encodeToString(ActivationRequest.serializer(), request)
            // For example, action "verify/" is appended to the configured base URL.
            val endPoint = Constants.licenseWebUrl + action
            NetworkAsyncCall.post(endPoint, bodyMessage) { json ->
                activationResponse.data = json
                handleData(activationResponse, e_)
                // Restarts the hourly schedule after each reply, but only while the licence is
                // testable.
                startTimer()
            }
        }
    }

    // ==============================================================================
    // Alert Helpers
    // ==============================================================================
    internal fun showInfoAlert(isSuccess : Boolean, msg : Int) {
        // Without a current activity, nothing is shown.
        val act = DemoApp.activity ?: return
        val builder = AlertDialog.Builder(act)
        builder.setTitle(DemoApp.getResString(if (isSuccess) R.string.Success else R.string.InvalidLicKey))
        builder.setMessage(DemoApp.getResString(msg))
        builder.setPositiveButton(DemoApp.getResString(R.string.Ok)) { _, _ -> }
        builder.setOnCancelListener { }

        val alert = builder.create()
        val buttonColor = alertButtonColor(act)
        alert.setOnShowListener {
            // This dialog has no negative button, so the safe call skips it.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
            alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)
        }
        alert.show()
    }

    @SuppressLint("InflateParams")
    fun showLicenseAlert() {
        val act = DemoApp.activity ?: return
        val builder = AlertDialog.Builder(act)
        // Declared before create so the text watcher can dismiss the dialog.
        var alert : AlertDialog? = null
        builder.setTitle(DemoApp.getResString(R.string.LicenseKey))
        builder.setMessage(DemoApp.getResString(R.string.LicenseKeyMsg))

        val inflater = act.layoutInflater
        val view = inflater.inflate(R.layout.alert_dialog_with_edittext, null)
        val editText = view.findViewById<EditText>(R.id.editText)!!

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = editText.text.toString()
                // Reaching exactly 18 characters submits on its own and closes the dialog. The OK
                // handler then never runs, so only one request is sent.
                if (text.length == 18) {
                    alert?.dismiss()
                    license_activate(text) { success, msg ->
                        if (msg != null) {
                            Run.launchOnMainThread {
                                showInfoAlert(success, msg)
                            }
                        }
                    }
                }
            }
        })

        val buttonColor = alertButtonColor(act)
        editText.setHintTextColor(buttonColor)
        builder.setView(view)
        builder.setPositiveButton(DemoApp.getResString(R.string.Ok)) { dialog, which ->
            val text = editText.text.toString()
            license_activate(text) { success, msg ->
                if (msg != null) {
                    Run.launchOnMainThread {
                        showInfoAlert(success, msg)
                    }
                }
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.setOnCancelListener { }
        alert = builder.create()
        alert?.setOnShowListener {
            alert?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(buttonColor)
            alert?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(buttonColor)

            editText.requestFocus() // focus for keyboard opening
            // Waits 500 ms after focusing, then opens the keyboard on the main thread.
            Run.after(500) {
                Run.launchOnMainThread {
                    val imm =
                        builder.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
        alert?.show()
    }

    // ==============================================================================
    // License Rechecking
    // ==============================================================================
    internal fun startTimer() {
        if (!licence.isLicenceTestable) return

        // One hour, or 3,600,000 ms.
        val period = 1.toDuration(DurationUnit.HOURS).toLong(DurationUnit.MILLISECONDS)
        // Cancels any earlier schedule so only one timer rechecks at a time.
        timer?.cancel()
        // scheduleAtFixedRate with delay 0 runs the task at once. This flag swallows that run, so
        // the first recheck comes one period later.
        var timerJustStarted = true
        // Daemon thread, so the timer does not keep the process alive.
        timer = Timer("lTimer", true)
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (timerJustStarted) {
                    timerJustStarted = false
                    return
                }
                fireTimer()
            }
        }, 0, period)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun updateLicense(new : LicenseEntity, response : ActivationResponse, e_ : (Boolean, Int?) -> Unit) {
        // A testable licence reports success and persists the raw response. Any other licence
        // reports failure, deletes the stored licence and stops the rechecks.
        if (new.isLicenceTestable) {
            e_(true, new.statusEnum.errorMsg)
            DemoApp.dbHandler()?.saveLicense(response)
        } else {
            e_(false, new.statusEnum.errorMsg)
            DemoApp.dbHandler()?.deleteLicense()
            stopTimer()
        }
        licence = new
        // Billing is rechecked after every licence change, whether valid or not.
        Billing.checkIsPurchased()
    }
}
