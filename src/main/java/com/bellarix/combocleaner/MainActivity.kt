package com.bellarix.combocleaner

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.bellarix.combocleaner.ads.AdsController
import com.bellarix.combocleaner.entities.CcAlertDialogModel
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.extensions.getSerializable
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.Run
import com.lantavia.scanner.ResultInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        private const val NAVIGATION_ROUTE = "NAVIGATION_ROUTE"

        private val _mainActivityUiState = MutableStateFlow(MainActivityUiState())
        val mainActivityUiState: StateFlow<MainActivityUiState> = _mainActivityUiState.asStateFlow()

        private val _alertDialogState = MutableStateFlow(CcAlertDialogModel())
        val alertDialogState: StateFlow<CcAlertDialogModel> = _alertDialogState.asStateFlow()

        fun setToPremium() {
            _mainActivityUiState.update { it.copy(premium = true) }
        }

        fun setToBaseVersion() {
            _mainActivityUiState.update { it.copy(premium = false) }
        }
    }

    private var navController: NavController? = null

    /** The route the NavHost starts on. */
    var startRoute: String = Screen.SplashScreen.route

    /** Set while a notification's route waits to be opened. */
    var fromNotification = false
    var deepRoute: String = ""

    var adsController: AdsController? = null
    var inAppUpdate: InAppUpdate? = null

    /** Receives the result of the next activity started through launchIntent. */
    var intentCallback: (ActivityResult) -> Unit = MainActivityIntentCallback
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    lateinit var appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>

    private var storagePermissionsCallback: () -> Unit = StoragePermissionsCallback
    private lateinit var storagePermissionsLauncher: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DemoApp.activity = this
        intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            LauncherResultAction(this, result).invoke()
        }
        appUpdateLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(), MainActivityResultCallback
        )
        storagePermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            storagePermissionsCallback.invoke()
            storagePermissionsCallback = RequestPermissionsResultAction
        }
        takeRoute(intent)
        Initializer.instance.initOnCreate = true

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                checkOrientationOnCreate()
            }
        }

        val view = ComposeView(this)
        val content = MainActivityContentLambda(view, this)
        view.setContent { content() }
        setContentView(view)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeRoute(intent)
    }

    override fun onResume() {
        super.onResume()
        Initializer.instance.initOnResume = true
    }

    override fun onDestroy() {
        inAppUpdate?.onDestroy()
        adsController?.onDestroy()
        super.onDestroy()
    }

    /**
     * A notification hands its target as the NAVIGATION_ROUTE extra; a return from a system page
     * brings the "route" extra with CLEAR_TOP among other flags. Both become what the screens read:
     * deepRoute, or flags equal to FLAG_ACTIVITY_CLEAR_TOP.
     */
    private fun takeRoute(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(NAVIGATION_ROUTE)?.let { route ->
            intent.removeExtra(NAVIGATION_ROUTE)
            if (route.isNotEmpty()) {
                deepRoute = route
                fromNotification = true
            }
        }
        // A tapped on-install/on-mount notification hands the threats found: the antivirus shows them.
        intent.getSerializable("ON_MOUNT_RESULT_LIST", ArrayList::class.java)?.let { list ->
            intent.removeExtra("ON_MOUNT_RESULT_LIST")
            AntivirusStation.showResults(list.filterIsInstance<ResultInfo>())
            deepRoute = Screen.AntivirusScreen.route
            fromNotification = true
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && !intent.getStringExtra("route").isNullOrEmpty())
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    /** NotificationActionActivity may replace the intent of a running activity, so it is read here again. */
    fun isFromNotification(): Boolean {
        takeRoute(intent)
        return (fromNotification && deepRoute != "") || intent?.flags == Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    /** Called by each screen a notification may open, once it shows. */
    fun fromNotificationUsed() {
        fromNotification = false
        deepRoute = ""
    }

    fun setNavController(controller: NavController) {
        navController = controller
        controller.addOnDestinationChangedListener(NavigationScreenTracker)
    }

    // Callers run on worker threads too; NavController may only be driven from the main thread, and
    // not once the activity is gone (a late call, e.g. the splash's, after the user left).
    fun navigate(route: String) {
        Run.launchOnMainThread { if (!isDestroyed) navController?.navigate(route) }
    }

    fun navigateBack() {
        Run.launchOnMainThread { navController?.popBackStack() }
    }

    /** Pops back to the route, or opens it in place of the whole back stack when it is not there. */
    fun navigateBack(route: String) {
        Run.launchOnMainThread {
            val controller = navController ?: return@launchOnMainThread
            if (!controller.popBackStack(route, false)) {
                controller.navigate(route) {
                    popUpTo(controller.graph.id) { inclusive = true }
                }
            }
        }
    }

    fun getCurrentScreen(): String? = navController?.currentDestination?.route

    fun isCurrentBackStackEmpty(): Boolean = navController?.previousBackStackEntry == null

    fun updateAlertModel(newModel: CcAlertDialogModel) {
        _alertDialogState.value = newModel
    }

    fun initAdsController() {
        Run.launchOnMainThread {
            val controller = AdsController(this)
            adsController = controller
            controller.gatherConsent { LoadInterstitialAction(this).invoke() }
        }
    }

    fun launchIntent(callback: (ActivityResult) -> Unit): ActivityResultLauncher<Intent> {
        intentCallback = callback
        return intentLauncher
    }

    fun requestStoragePermissions(callback: () -> Unit) {
        storagePermissionsCallback = callback
        Run.launchOnMainThread {
            storagePermissionsLauncher.launch(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /** Applies the orientation and tells the screens which layout it means. */
    fun setOrientation(orientation: Int) {
        if (requestedOrientation != orientation) requestedOrientation = orientation
        val ccOrientation = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> CcOrientation.LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> CcOrientation.PORTRAIT
            else -> CcOrientation.BOOK
        }
        _mainActivityUiState.update { it.copy(orientation = ccOrientation) }
    }

    fun isTableTopPosture(foldFeature: FoldingFeature?): Boolean =
        foldFeature?.state == FoldingFeature.State.HALF_OPENED &&
                foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL

    fun isBookPosture(foldFeature: FoldingFeature?): Boolean =
        foldFeature?.state == FoldingFeature.State.HALF_OPENED &&
                foldFeature.orientation == FoldingFeature.Orientation.VERTICAL

    fun isSeparating(foldFeature: FoldingFeature?): Boolean =
        foldFeature?.state == FoldingFeature.State.FLAT && foldFeature.isSeparating

    /** Follows the window layout (folds, hinges) for as long as the caller's coroutine runs. */
    suspend fun checkOrientation() {
        WindowInfoTracker.getOrCreate(this).windowLayoutInfo(this).collect { layoutInfo ->
            OrientationFromLayoutAction(layoutInfo, this).invoke()
        }
    }
}
