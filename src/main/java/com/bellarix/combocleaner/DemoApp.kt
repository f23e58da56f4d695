package com.bellarix.combocleaner

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.Run

/**
 * The application. Keeps the current MainActivity and the foreground/stopping flags, and gives
 * static access to resources and system services for code that has no context of its own.
 */
class DemoApp : Application(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    // WorkManager starts with this on its first use where androidx.startup's initializer has not run.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        @JvmStatic
        var APP_INSTANCE: DemoApp? = null

        @JvmStatic
        var context: Context? = null

        /** The MainActivity currently alive, or null before it is created and after it is destroyed. */
        @JvmStatic
        var activity: MainActivity? = null

        /** True from the MainActivity's destruction until Initializer has stopped every station. */
        @JvmStatic
        @Volatile
        var ActivityIsStopping = false

        @JvmStatic
        @Volatile
        var ActivityDestroyed = false

        /** True while one of the app's activities is resumed. */
        @JvmStatic
        @Volatile
        var isForeground = false
            private set

        @JvmStatic
        @Volatile
        var openCvLoaded = false

        @JvmStatic
        val workManager: WorkManager by lazy { WorkManager.getInstance(APP_INSTANCE!!) }

        // Resources of the activity follow the chosen app language, so they are preferred.
        private fun resContext(): Context? = activity ?: context

        @JvmStatic
        fun getResString(id: Int, vararg args: Any?): String {
            val res = resContext()?.resources ?: return ""
            return if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
        }

        @JvmStatic
        fun getResStringWithDefault(id: Int, default: String): String = try {
            resContext()?.resources?.getString(id) ?: default
        } catch (e: Exception) {
            default
        }

        @JvmStatic
        fun getResBool(id: Int): Boolean = resContext()?.resources?.getBoolean(id) ?: false

        @JvmStatic
        fun packageName(): String? = context?.packageName

        @JvmStatic
        fun packageManager(): PackageManager? = context?.packageManager

        @JvmStatic
        fun contentResolver(): ContentResolver? = context?.contentResolver

        @JvmStatic
        fun systemService(name: String): Any? = context?.getSystemService(name)

        @JvmStatic
        fun applicationInfo(): ApplicationInfo = APP_INSTANCE!!.applicationInfo

        @JvmStatic
        fun dbHandler(): DbHandler? = context?.let { DbHandler.instance(it) }
    }

    override fun onCreate() {
        super.onCreate()
        APP_INSTANCE = this
        context = applicationContext
        registerActivityLifecycleCallbacks(this)
        initThemeConstants()
    }

    override fun onTerminate() {
        Initializer.instance.onTerminate()
        super.onTerminate()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) {
            Companion.activity = activity
            ActivityDestroyed = false
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) Companion.activity = activity
        isForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        isForeground = false
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is MainActivity || Companion.activity !== activity) return
        Companion.activity = null
        // A rotation recreates the activity at once; the stations keep running for the new one.
        if (activity.isChangingConfigurations) return
        // Initializer waits for the stations to go idle, so it runs off the main thread; it clears
        // ActivityIsStopping when done.
        ActivityIsStopping = true
        Run.launch { Initializer.instance.onActivityDestroyed() }
    }
}
