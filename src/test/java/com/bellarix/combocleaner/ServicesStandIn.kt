package com.bellarix.combocleaner

import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.workers.BackgroundWorker
import server.ServicesServer
import java.io.File

/** The app's services and AI chat stand-in (stubs/server), one per test JVM; the app's URL settings point at it. */
object ServicesStandIn {
    val outbox = File("target/test-outbox")
    val server: ServicesServer by lazy {
        ServicesServer(0, File("stubs/server/settings_android.json"), outbox).also {
            System.setProperty("combocleaner.servicesWebUrl", it.servicesUrl())
            System.setProperty("combocleaner.aiChatWebUrl", it.aiChatUrl())
        }
    }

    /** The network is up and no settings are stored: the app downloads them, as DeviceInfo has it do, and counts itself online. */
    fun fetchSettings() {
        server
        BackgroundWorker.runSettingsUpdate(force = true)
        check(DeviceInfo.deviceInfoUiState.value.internetAvailable)
    }
}
