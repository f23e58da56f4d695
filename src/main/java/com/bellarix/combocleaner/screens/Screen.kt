/*
 * Defines each navigation destination as a singleton of a sealed class that carries its route
 * string, which Navigation registers with NavHost. Routes must stay distinct, since the graph
 * tells destinations apart only by these strings.
 */
package com.bellarix.combocleaner.screens

sealed class Screen(val route: String) {
    object Dashboard : Screen("dashboard_screen")
    object SettingsScreen : Screen("settings_screen")
    object AntivirusScreen : Screen("antivirus_screen")
    object UninstallerScreen : Screen("uninstaller_screen")
    object BoosterScreen : Screen("booster_screen")
    object SplashScreen : Screen("splash_screen")
    object FirstLaunchScreen : Screen("first_launch_screen")
    object BuyScreen : Screen("buy_screen")
    object MediaCleanerScreen : Screen("media_cleaner_screen")
    
    object AboutScreen : Screen("about_screen")
    object AiChatScreen : Screen("aichat_screen")
    object SupportScreen : Screen("support_screen")
    object CleanerScreen : Screen("cleaner_screen")
}
