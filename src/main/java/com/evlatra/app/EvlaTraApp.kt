/*
 * Sets up process-wide state when the app starts. It publishes itself as a singleton, initializes
 * the download manager and runs a cache wipe at most once, gated by a shared-preferences flag. It
 * then primes essential API caches and registers lifecycle callbacks that mark the player screen
 * secure.
 */
package com.evlatra.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import com.evlatra.app.network.ApiContent
import com.evlatra.ui.downloads.SeljukDownloadManager

class EvlaTraApp : Application() {

    companion object {
        /**
         * This is assigned once in onCreate. Because it is lateinit, reading it before then throws
         * UninitializedPropertyAccessException, and the private setter keeps other code from
         * replacing it.
         */
        @Volatile
        lateinit var instance: EvlaTraApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // It is set before the calls below, so code they reach can already read instance.
        instance = this
        SeljukDownloadManager.init(this)
        clearOldHeavyCachesOnce()
        ApiContent.primeEssentialCaches()
        installPlayerOnlyScreenProtection()
    }

    /**
     * Isse purani heavy media/API cache ek baar clear hoti hai.
     */
    private fun clearOldHeavyCachesOnce() {
        val prefs = getSharedPreferences("seljuk_cache_migration", MODE_PRIVATE)
        // Once the flag is true, every later launch returns here. Clearing app data resets it and
        // repeats the wipe.
        if (prefs.getBoolean("cleared_heavy_cache_v2", false)) return

        getSharedPreferences("seljuk_api_disk_cache", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("seljuk_detail_disk_cache", MODE_PRIVATE).edit().clear().apply()
        ApiContent.clearOldHeavyApiCaches()

        // The flag is written only after the clears, so an exception above leaves it false and the
        // wipe runs again next launch.
        prefs.edit().putBoolean("cleared_heavy_cache_v2", true).apply()
    }

    /**
     * Screen recording / screenshot protection sirf PlayerActivity par apply hoti hai.
     */
    private fun installPlayerOnlyScreenProtection() {
        // Only created, started and resumed apply the flag. The other callbacks do nothing.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                applySecureFlagIfPlayer(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                applySecureFlagIfPlayer(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                applySecureFlagIfPlayer(activity)
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun applySecureFlagIfPlayer(activity: Activity) {
        // This is an exact runtime class-name match, so a subclass or a moved player class gets no
        // flag.
        val isPlayer = activity.javaClass.name == "com.evlatra.ui.player.PlayerActivity"
        if (isPlayer) {
            // Passing FLAG_SECURE as both value and mask changes only that bit, and nothing here
            // ever clears it.
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }
}
