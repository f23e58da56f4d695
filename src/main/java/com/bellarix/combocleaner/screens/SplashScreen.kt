/*
 * Shows a splash where a logo fades in inside a circular ring for half a second, then leaves the
 * splash route for the first-launch screen or the usual destination. SplashScreen skips straight
 * to closing when the activity's intent flags are exactly FLAG_ACTIVITY_CLEAR_TOP. Otherwise it
 * derives a top padding from the system bar heights and passes it to Splash. Splash starts the
 * fade and schedules closeSplash. closeSplash acts only while the splash route is current, so
 * repeat calls do nothing.
 */
package com.bellarix.combocleaner.screens

import android.annotation.SuppressLint
import android.content.Intent

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.canvases.CircularProgress
import com.bellarix.combocleaner.density
import com.bellarix.combocleaner.navBarHeight
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences

@Composable
@SuppressLint("InternalInsetResource", "DiscouragedApi")
fun SplashScreen() {
    val activity = DemoApp.activity
    // Flags are compared with ==, so an intent carrying any other flag beside CLEAR_TOP still
    // shows the splash.
    if (activity != null && activity.intent != null && activity.intent.flags == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
        closeSplash()
        return
    }
    val context = LocalContext.current
    val resources = context.resources
    val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the dimen is missing, which falls back to a height of 0.
    val statusBarHeight = if (statusBarHeightId > 0) resources.getDimension(statusBarHeightId) else 0f
    // Example: nav bar 144 px and status bar 96 px give (144 - 96) / 2 + 4 = 28 px, which becomes
    // 14 dp at density 2.
    val systemBarHeight = (navBarHeight - statusBarHeight) / 2 + 4
    val topPadding = systemBarHeight / density

    Scaffold {
        Box(
            modifier = Modifier
                .padding(it)
        ) {
            Splash(topPadding = topPadding)
        }
    }

}

@Composable
@SuppressLint("InternalInsetResource", "DiscouragedApi")
fun Splash(topPadding: Float) {

    var startAnimation by remember { mutableStateOf(false) }
    val splashScreenDuration: Long = 500

    val alpha by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = keyframes {
            // 90% of 500 gives 450 ms, so the fade ends before the splash closes at 500 ms.
            durationMillis = (splashScreenDuration * 0.9).toInt()
        },
        label = "alpha"
    )

    // The constant key runs this block once per entry into composition.
    LaunchedEffect(true) {
        startAnimation = true
        Run.after(splashScreenDuration) {
            Run.launchOnMainThread {
                closeSplash()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(0.dp, topPadding.dp),
        contentAlignment = Alignment.Center
    ) {
        // The logo sits inside the ring.
        CircularProgress(alpha.toDouble(), 320f, content = ComposableSingletonsScreens.SplashScreenKt.logo)
    }

}

@SuppressLint("RestrictedApi")
private fun closeSplash() {

    if (DemoApp.activity?.getCurrentScreen() != Screen.SplashScreen.route) return

    // Popping every entry keeps the splash off the back stack of the next screen.
    while (DemoApp.activity?.isCurrentBackStackEmpty() == false) {
        DemoApp.activity?.navigateBack()
    }

    Run.launch {
        // Wait until the activity has finished stopping before navigating
        while (DemoApp.ActivityIsStopping) {
            Thread.sleep(100)
        }
        DemoApp.activity?.let {
            // The first-launch screen appears only on the first load for users who are not
            // premium.
            if (SharedPreferences.firstLoad && !MainActivity.mainActivityUiState.value.premium) {
                it.navigate(Screen.FirstLaunchScreen.route)
            } else {
                // The dashboard, or the route a notification handed over.
                checkNavigation()
            }
        }
    }

}
