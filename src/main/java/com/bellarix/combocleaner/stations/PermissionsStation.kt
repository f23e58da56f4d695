/*
 * Checks four special-access permissions (usage stats, storage, notification listener,
 * accessibility) against the system, mirrors the results into one shared UI state plus one
 * view-model flow per type, and drives the permission dialog. A caller uses requestPermissions,
 * which refreshes the state and either reports success at once or stores a granted/denied decision
 * in callBack and shows the dialog. openSettings opens the matching system screen, then polls with
 * checkPermissionPeriodically until the permission is granted, the settings screen returns, or the
 * app is in front with the dialog closed. On success the poll routes back to MainActivity and runs
 * the callback. clear hides the dialog and empties the requested list.
 */
package com.bellarix.combocleaner.stations

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.core.app.NotificationManagerCompat

import com.bd.android.shared.accessibility.BdAccessibilityService
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.accessibility.AccessibilityServiceEvents
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.extensions.resolveActivityChecked
import com.bellarix.combocleaner.screens.permissions.PermissionsScreen
import com.bellarix.combocleaner.stations.translations.TranslationsStation
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.ToastHelper
import com.bellarix.combocleaner.workers.PeriodicWorkStation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PermissionsStation {

    // region variables
    internal val _uiState = MutableStateFlow(PermissionsUiState())
    /**
     * Read-only view of the shared state; Ui collects it and countMissingPermissions reads it,
     * while writes go through _uiState.
     */
    val uiState: StateFlow<PermissionsUiState> = _uiState.asStateFlow()

    /**
     * One flow per permission type, seeded with its translated view model;
     * updateGrantedPermissions keeps each flow's granted flag in step with _uiState, and
     * getTypeState exposes the flows to Compose.
     */
    private val _uiAccessibilityViewModelState = MutableStateFlow(TranslationsStation.getPermissionViewModel(PermissionType.ACCESSIBILITY))
    private val uiAccessibilityViewModelState: StateFlow<PermissionViewModel> = _uiAccessibilityViewModelState.asStateFlow()

    private val _uiNotificationsViewModelState = MutableStateFlow(TranslationsStation.getPermissionViewModel(PermissionType.NOTIFICATIONS))
    private val uiNotificationsViewModelState: StateFlow<PermissionViewModel> = _uiNotificationsViewModelState.asStateFlow()

    private val _uiUsageViewModelState = MutableStateFlow(TranslationsStation.getPermissionViewModel(PermissionType.USAGE))
    private val uiUsageViewModelState: StateFlow<PermissionViewModel> = _uiUsageViewModelState.asStateFlow()

    private val _uiStorageViewModelState = MutableStateFlow(TranslationsStation.getPermissionViewModel(PermissionType.STORAGE))
    private val uiStorageViewModelState: StateFlow<PermissionViewModel> = _uiStorageViewModelState.asStateFlow()

    /**
     * Set true by the result block of each settings-screen launch and reset to false by
     * openSettings; while a permission is still missing, a true value ends the polling loop.
     */
    private var stopPeriodicCheck = false
    private var routeToInitiator = ""
    /**
     * Holds the granted/denied decision built by requestPermissions; it rechecks the live
     * permissions when invoked, so anything still missing at that moment leads to deniedCallback.
     */
    var callBack: () -> Unit = { }
    /**
     * Types the current dialog asks for; PermissionsScreen and countMissingPermissions read it,
     * and clear empties it.
     */
    var requestedPermissions: Array<PermissionType> = arrayOf()

    /**
     * Its keys are the full set of types that updateGrantedPermissions refreshes, regardless of
     * what is requested.
     */
    private val typeDescriptionMap =
        mapOf(
            PermissionType.USAGE to R.string.PermissionUsageDescription,
            PermissionType.STORAGE to R.string.PermissionStorageDescription,
            PermissionType.ACCESSIBILITY to R.string.PermissionAcessibilityDescription,
            PermissionType.NOTIFICATIONS to R.string.PermissionNotificationsDescription,
        )
    // endregion


    init {
        requestedPermissions = typeDescriptionMap.keys.toTypedArray()
        // Fills the granted flags for all four types at start-up; updateGrantedPermissions
        // iterates the map keys, not requestedPermissions.
        Run.launch { updateGrantedPermissions() }
        requestedPermissions = arrayOf()
    }


    // region funtions
    private fun isStoragePermissionsGranted() = if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else ((DemoApp.context?.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED)

    private fun isNotificationsGranted(): Boolean {
        // Granted means our package appears among the enabled notification listeners; no context
        // means not granted.
        return DemoApp.context?.let { NotificationManagerCompat.getEnabledListenerPackages(it).contains(DemoApp.packageName()) } ?: return false
    }

    private fun isAccessibilitySettingsOn() = DemoApp.context?.let { BdAccessibilityService.isAccessibilitySettingsOn(it) } ?: false

    /**
     * Reads the usage-stats app-op for our own uid. Only MODE_ALLOWED counts, so MODE_DEFAULT,
     * MODE_IGNORED and MODE_ERRORED all report false, as does a missing package name or
     * AppOpsManager.
     */
    private fun isUsagePermissionsGranted(): Boolean {
        val packageName = DemoApp.packageName() ?: return false
        val appOps = DemoApp.systemService(Context.APP_OPS_SERVICE) as AppOpsManager? ?: return false
        // Both calls return the mode instead of throwing; unsafeCheckOpNoThrow is the Q+ form.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), packageName)
        } else {
            appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun navigateBackToApp(route: String) {
        // Explicit component so the intent targets MainActivity in the given package; SINGLE_TOP
        // with CLEAR_TOP brings an existing instance forward rather than stacking a new one, and
        // the route extra says where to navigate.
        val intent = Intent(DemoApp.context, MainActivity::class.java).setClassName("com.bellarix.combocleaner.phonecleaner", "com.bellarix.combocleaner.MainActivity")
        intent?.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent?.putExtra("route", route)
        // Nothing is started when no activity is current.
        DemoApp.activity?.startActivity(intent)
    }

    private fun requestAccessibility() {
        DemoApp.activity?.let {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            // The block given to launchIntent sets stopPeriodicCheck; these result blocks are the
            // only places that set it true.
            it.launchIntent { stopPeriodicCheck = true }.launch(intent)
            // Posts a helper notification with translated guidance and a Close label;
            // checkPermissionPeriodically closes it when polling ends.
            NotificationsUtil.sendNotification(
                NotificationData(
                    it,
                    NotificationType.ACCESSIBILITY_HELPER,
                    DemoApp.getResString(TranslationsStation.getAccessibilityNotification()),
                    DemoApp.getResString(R.string.Close),
                )
            )
        }
    }

    private fun requestNotificationsPermissions() {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        // The settings screen is resolved first because launching an intent with no matching
        // activity throws ActivityNotFoundException; without a match the user gets a toast with
        // duration 3000 instead.
        val resolvedActivity = DemoApp.packageManager()?.resolveActivityChecked(intent)
        if (resolvedActivity?.activityInfo == null) {
            Run.launchOnMainThread {
                ToastHelper.showToast(
                    DemoApp.getResString(R.string.device_not_compatible),
                    3000
                )
            }
        } else {
            // No launch happens when no activity is current, yet openSettings still starts
            // polling.
            DemoApp.activity?.launchIntent { stopPeriodicCheck = true }?.launch(intent)
        }
    }

    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The package URI opens the all-files-access screen for this app directly.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply { data = Uri.fromParts("package", DemoApp.packageName(), null) }
                val resolvedActivity = DemoApp.packageManager()?.resolveActivityChecked(intent)
                if (resolvedActivity?.activityInfo == null) {
                    Run.launchOnMainThread {
                        ToastHelper.showToast(
                            DemoApp.getResString(R.string.device_not_compatible),
                            3000
                        )
                    }
                } else {
                    DemoApp.activity?.launchIntent {
                        // Media work starts only if access is actually granted when the screen
                        // returns.
                        if (isStoragePermissionsGranted()) {
                            PeriodicWorkStation.initMediaWork()
                        }
                        stopPeriodicCheck = true
                    }?.launch(intent)
                }
            } catch (exception: Exception) {
                Run.launchOnMainThread {
                    ToastHelper.showToast(
                        DemoApp.getResString(R.string.device_not_compatible),
                        3000
                    )
                }
            }
        } else {
            // Below API 30 the runtime permission request goes through the activity, with the same
            // result handling as above.
            DemoApp.activity?.requestStoragePermissions {
                if (isStoragePermissionsGranted()) {
                    PeriodicWorkStation.initMediaWork()
                }
                stopPeriodicCheck = true
            }
        }
    }

    private fun requestUsagePermissions() {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        val resolvedActivity = DemoApp.packageManager()?.resolveActivityChecked(intent)
        if (resolvedActivity?.activityInfo == null) {
            Run.launchOnMainThread {
                ToastHelper.showToast(
                    DemoApp.getResString(R.string.device_not_compatible),
                    3000
                )
            }
        } else {
            DemoApp.activity?.launchIntent { stopPeriodicCheck = true }?.launch(intent)
        }
    }

    private fun checkPermissionPeriodically(type: PermissionType, routeBack: String, callback: () -> Unit) {
        // Polling stops once the app is in the foreground with the dialog closed; while the dialog
        // is shown, polling continues even in the foreground.
        if (DemoApp.isForeground && _uiState.value.showDialog.not()) {
            NotificationsUtil.closeNotification(NotificationType.ACCESSIBILITY_HELPER)
            return
        }

        // Uses live system checks, not the cached state.
        if (isTypeGranted(type)) {
            when (type) {
                PermissionType.ACCESSIBILITY -> {
                    // For accessibility the setting being on is not enough: polling repeats every
                    // 250 until AccessibilityServiceEvents reports the service connected.
                    if (AccessibilityServiceEvents.isServiceConnected()){
                        navigateBackToApp(routeBack)
                        NotificationsUtil.closeNotification(NotificationType.ACCESSIBILITY_HELPER)
                        // The callback is launched via Run.launch after the return navigation has
                        // been started.
                        Run.launch { callback() }
                    } else {
                        Run.after(250) { checkPermissionPeriodically(type, routeBack, callback) }
                    }
                }
                else -> {
                    navigateBackToApp(routeBack)
                    Run.launch { callback() }
                }
            }
        } else {
            // For a missing permission, only a returned settings screen ends the loop; otherwise
            // the check repeats every 250 until a stop condition holds.
            if (stopPeriodicCheck) {
                NotificationsUtil.closeNotification(NotificationType.ACCESSIBILITY_HELPER)
                return
            }
            Run.after(250) { checkPermissionPeriodically(type, routeBack, callback) }
        }
    }
    // endregion

    // region @Composable functions
    @Composable
    fun Ui() {
        // The dialog shows only while showDialog is true: requestPermissions sets it and clear
        // resets it.
        if (uiState.collectAsState().value.showDialog) {
            PermissionsScreen(requestedPermissions = requestedPermissions)
        }
    }
    // endregion


    // region public functions
    fun requestPermissions(permissions: Array<PermissionType>, routeBack: String, grantedCallback: () -> Unit, deniedCallback: () -> Unit) {
        // State is set inside the block deferred through Run.after, not at call time.
        Run.after(1) {
            requestedPermissions = permissions
            routeToInitiator = routeBack

            // Refreshes first so that the all-granted check and the dialog see current flags.
            updateGrantedPermissions()

            // Example: requesting [USAGE, STORAGE] with both granted calls grantedCallback and
            // clear without showing the dialog; if STORAGE is missing, the dialog opens and the
            // decision waits in callBack.
            if (requestedPermissions.find { isTypeGranted(it).not() } == null) {
                grantedCallback()
                clear()
                return@after
            }

            callBack = {
                val typeNotGranted = requestedPermissions.find { isTypeGranted(it).not() }
                if (typeNotGranted == null) {
                    grantedCallback()
                } else {
                    deniedCallback()
                }
                clear()
            }

            _uiState.update { it.copy(showDialog = true)
            }
        }
    }

    /**
     * Same request with a no-op denied callback; the extra Run.after defers it once more.
     */
    fun requestPermissions(permissions: Array<PermissionType>, routeBack: String, grantedCallback: () -> Unit) {
        Run.after(1) {
            requestPermissions(permissions, routeBack, grantedCallback) { }
        }
    }

    /**
     * Counts from cached state, so it reflects the last updateGrantedPermissions rather than the
     * live system. Storage uses != true, so a null storage flag counts as missing; e.g. requested
     * [USAGE, STORAGE] with usage false and storage null gives 2.
     */
    fun countMissingPermissions(): Int {
        return requestedPermissions.count { type ->
            when (type) {
                PermissionType.USAGE -> uiState.value.usage_granted == false
                PermissionType.STORAGE -> uiState.value.storage_granted != true
                PermissionType.NOTIFICATIONS -> uiState.value.notifications_granted == false
                PermissionType.ACCESSIBILITY -> uiState.value.accessibility_granted == false
            }
        }
    }

    /**
     * Each call subscribes to that type's flow, so the caller recomposes when
     * updateGrantedPermissions changes its granted flag.
     */
    @Composable
    fun getTypeState(type: PermissionType): PermissionViewModel {
        return when (type) {
            PermissionType.USAGE -> uiUsageViewModelState.collectAsState().value
            PermissionType.STORAGE -> uiStorageViewModelState.collectAsState().value
            PermissionType.NOTIFICATIONS -> uiNotificationsViewModelState.collectAsState().value
            PermissionType.ACCESSIBILITY -> uiAccessibilityViewModelState.collectAsState().value
        }
    }

    fun isTypeGranted(type: PermissionType): Boolean {
        return when (type) {
            PermissionType.USAGE -> isUsagePermissionsGranted()
            PermissionType.STORAGE -> isStoragePermissionsGranted()
            PermissionType.NOTIFICATIONS -> isNotificationsGranted()
            PermissionType.ACCESSIBILITY -> isAccessibilitySettingsOn()
        }
    }

    /**
     * Each type is queried once; _uiState is updated before the per-type flow copies from it, and
     * that order keeps the two in agreement.
     */
    fun updateGrantedPermissions() {
        typeDescriptionMap.keys.forEach { type ->
            when (type) {
                PermissionType.USAGE -> {
                    _uiState.update { it.copy(usage_granted = isUsagePermissionsGranted()) }
                    _uiUsageViewModelState.update { it.copy(granted = _uiState.value.usage_granted) }
                }
                PermissionType.STORAGE -> {
                    _uiState.update { it.copy(storage_granted = isStoragePermissionsGranted()) }
                    // Comparing with true maps a null storage flag to not granted.
                    _uiStorageViewModelState.update { it.copy(granted = _uiState.value.storage_granted == true) }
                }
                PermissionType.NOTIFICATIONS -> {
                    _uiState.update { it.copy(notifications_granted = isNotificationsGranted()) }
                    _uiNotificationsViewModelState.update { it.copy(granted = _uiState.value.notifications_granted) }
                }
                PermissionType.ACCESSIBILITY -> {
                    _uiState.update { it.copy(accessibility_granted = isAccessibilitySettingsOn()) }
                    _uiAccessibilityViewModelState.update { it.copy(granted = _uiState.value.accessibility_granted) }
                }
            }
        }
    }

    fun openSettings(type: PermissionType, routeBack: String, grantedCallback: () -> Unit) {
        // start the callback to update state when we get back to the app
        when (type) {
            PermissionType.USAGE -> requestUsagePermissions()
            PermissionType.STORAGE -> requestStoragePermissions()
            PermissionType.NOTIFICATIONS -> requestNotificationsPermissions()
            PermissionType.ACCESSIBILITY -> requestAccessibility()
        }

        // Reset after the request call so that a flag left true by an earlier screen does not end
        // the new loop; the first check is delayed by 3000, and later ones by 250.
        stopPeriodicCheck = false
        Run.after(3000) {
            checkPermissionPeriodically( type, routeBack, grantedCallback )
        }
    }

    /**
     * Hides the dialog and drops the requested list; callBack is left as it is, so it keeps the
     * last decision until the next request replaces it.
     */
    fun clear() {
        _uiState.update { it.copy(showDialog = false, isLoading = false) }
        requestedPermissions = arrayOf()
    }
    // endregion
}
