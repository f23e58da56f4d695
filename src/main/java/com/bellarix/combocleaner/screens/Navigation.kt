/*
 * Builds the app's navigation graph: a NavHost that starts at the activity's chosen route and has
 * one destination per Screen route. On first composition it initializes the app and hands the nav
 * controller to MainActivity, whose navigate method is then used to redirect. The Dashboard
 * destination also serves as the entry point for notification launches and forwards to a route
 * passed in the intent. Feature screens call activity.fromNotificationUsed() before drawing their
 * controllers.
 */
package com.bellarix.combocleaner.screens

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.screens.antivirus.AntivirusUiController
import com.bellarix.combocleaner.screens.booster.BoosterUiController
import com.bellarix.combocleaner.screens.cleaner.CleanerUiController
import com.bellarix.combocleaner.screens.media.MediaUiController
import com.bellarix.combocleaner.screens.uninstaller.UninstallerUiController
import com.bellarix.combocleaner.utils.Initializer

@Composable
fun Navigation(activity: MainActivity) {
    // rememberNavController keeps one controller across recompositions, so the instance given to
    // the activity is the same one NavHost uses.
    val navController = rememberNavController()

    // Keyed on Unit, so the app is loaded and the controller is handed to the activity once while
    // Navigation stays composed, not on every recomposition.
    LaunchedEffect(key1 = Unit) {
        Initializer.instance.initApplication()
        activity.setNavController(navController)
    }

    // startDestination is read from activity.startRoute whenever NavHost composes.
    NavHost(
        navController = navController,
        startDestination = activity.startRoute
    ) {
        composable(
            route = Screen.Dashboard.route
        ) {
            // Launched from a notification: jump straight to the requested route
            if (activity.intent.flags == FLAG_ACTIVITY_CLEAR_TOP) {
                activity.startRoute = Screen.SplashScreen.route
                // Replacing the flags makes the check false on later compositions, so the redirect
                // runs only once per intent.
                activity.intent.flags = FLAG_ACTIVITY_REORDER_TO_FRONT

                val strRoute = activity.intent.getStringExtra("route")
                // A null or empty extra falls through to the Dashboard; otherwise navigate runs
                // and return@composable leaves this destination without drawing anything.
                if (strRoute.isNullOrEmpty().not()) {
                    activity.navigate(strRoute!!)
                    return@composable
                }
            }
            Dashboard()
        }
        // This destination's content is a shared lambda held in ComposableSingletonsScreens rather
        // than an inline block.
        composable(
            route = Screen.SettingsScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.settings
        )
        composable(
            route = Screen.AntivirusScreen.route
        ) {
            // The call runs each time this destination's content composes, before the controller
            // is drawn.
            activity.fromNotificationUsed()
            AntivirusUiController()
        }
        composable(
            route = Screen.UninstallerScreen.route
        ) {
            activity.fromNotificationUsed()
            UninstallerUiController()
        }
        composable(
            route = Screen.BoosterScreen.route
        ) {
            activity.fromNotificationUsed()
            BoosterUiController()
        }
        composable(
            route = Screen.SplashScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.splash
        )
        composable(
            route = Screen.FirstLaunchScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.firstLaunch
        )
        composable(
            route = Screen.BuyScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.buy
        )

        composable(
            route = Screen.MediaCleanerScreen.route
        ) {
            activity.fromNotificationUsed()
            MediaUiController()
        }

        composable(
            route = Screen.AboutScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.about
        )
        
        composable(
            route = Screen.AiChatScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.aiChat
        )
        
        composable(
            route = Screen.SupportScreen.route,
            content = ComposableSingletonsScreens.NavigationKt.support
        )
        composable(
            route = Screen.CleanerScreen.route
        ) {
            activity.fromNotificationUsed()
            CleanerUiController()
        }
    }
}
