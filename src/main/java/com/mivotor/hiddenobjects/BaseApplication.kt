/*
 * Sets up the application process. It builds the Dagger graph lazily and takes the analytics core
 * and user repository from it. It then starts UserX, the first-start A/B callback, Adjust
 * attribution and the activity lifecycle callbacks. The A/B callback reads userRepository, so both
 * lateinit fields must be assigned before firstStartAction is called. WorkManager reads its
 * configuration from this class when it needs it.
 */
package com.mivotor.hiddenobjects

import android.app.Application
import androidx.core.content.edit
import androidx.work.Configuration
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import app.data.migrations.UserRepository
import com.mivotor.hiddenobjects.di.app.ApplicationComponent
import app.core.di.ApplicationModule
import com.mivotor.hiddenobjects.di.app.DaggerApplicationComponent
import app.analytics.AnalyticsCore
import app.core.AttributionListener
import pro.userx.UserX

class BaseApplication : Application(), Configuration.Provider {

    /**
     * Built on first read with no locking, and onCreate is the first reader shown here.
     */
    val appComponent: ApplicationComponent by lazy(LazyThreadSafetyMode.NONE) {
        DaggerApplicationComponent
            .builder()
            .applicationModule(ApplicationModule(this@BaseApplication))
            .build()
    }

    lateinit var analyticsCore: AnalyticsCore
    lateinit var userRepository: UserRepository

    override fun onCreate() {
        super.onCreate()

        val component = appComponent

        analyticsCore = component.getAnalyticsCore()
        userRepository = component.getUserRepository()


        UserX.init("YOUR_USERX_API_KEY")

        analyticsCore.firstStartAction(::randomizeABTests)

        initAdjust()

        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

    private fun initAdjust() {

        val appToken = "YOUR_ADJUST_APP_TOKEN"
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(this, appToken, environment)
        config.setLogLevel(LogLevel.SUPRESS)

        // Attribution changes go to AttributionListener, which is handed this Application.
        config.setOnAttributionChangedListener(AttributionListener(this))

        Adjust.onCreate(config)
    }

    private fun randomizeABTests(analytics: AnalyticsCore) {
        // randomize configFilename both in user prefs and user properties

        val configFilename: String =
            if ((0..1).random() == 1) {
                "cfg/stories_abtest_1230"
            } else {
                "cfg/stories_abtest_2130"
            }


        val prefs = userRepository.prefs
        // edit(true) commits synchronously, so the chosen file name is on disk before the
        // analytics calls below run.
        prefs.edit(true) {
            putString(
                "story_config_filename",
                configFilename
            )
        }

        analytics.setOnceUserProperty(
            "storyConfigFile",
            configFilename
        )

        analytics.setOnceUserProperty(
            "storyConfigFileIteration",
            "2"
        )
    }

    /**
     * WorkManager starts on demand with this configuration (its startup provider is not merged here). Its work runs
     * in the app's own process, named after the package.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    companion object
}
