package com.evlatra.ui.player

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.media3.ui.PlayerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.ui.ads.AdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun episodes() = arrayListOf(
        hashMapOf("id" to "e101", "dramaId" to "d1", "dramaTitle" to "Sultan", "number" to "1", "season" to "1", "videoUrl" to "https://127.0.0.1:1/a.mp4"),
        hashMapOf("id" to "e102", "dramaId" to "d1", "dramaTitle" to "Sultan", "number" to "2", "season" to "1", "videoUrl" to "https://127.0.0.1:1/b.mp4")
    )

    private fun playerIntent() = Intent(app, PlayerActivity::class.java)
        .putExtra("videoUrl", "https://127.0.0.1:1/a.mp4").putExtra("dramaTitle", "Sultan").putExtra("number", "1")
        .putExtra("startIndex", 0).putExtra("episodes", episodes()).putExtra("dramaId", "d1")

    @Test
    fun playsTheStreamInASecureWindowAndSavesTheResumePoint() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup()
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        assertEquals("https://127.0.0.1:1/a.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        controller.pause()
        val prefs = app.getSharedPreferences("recent_watch_prefs", 0)
        assertTrue(prefs.contains("watch_time_e101"))
        assertTrue(prefs.getString("recent_watch_list", "")!!.contains("\"episodeId\":\"e101\""))
        controller.stop().destroy()
    }

    @Test
    fun developerOptionsBlockPlayback() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        try {
            val activity = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
            assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(null, activity.findViewById<PlayerView>(R.id.playerView).player)
        } finally {
            Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        }
    }

    @Test
    fun adWithAdsOffRelaysEveryExtraToThePlayer() {
        TestBackend.server
        val intent = Intent(app, AdActivity::class.java).putExtras(playerIntent())
            .putExtra("isPremiumPlayback", true).putExtra("episodeNumber", "1")
        val ad = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { shadowOf(ad).peekNextStartedActivity() != null })
        val next = shadowOf(ad).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("isPremiumPlayback", false))
        assertEquals("1", next.getStringExtra("number"))
        assertEquals("1", next.getStringExtra("episodeNumber"))
        assertEquals("d1", next.getStringExtra("dramaId"))
        // settings/ads says off: the cache now says so and the drama page goes straight to the player.
        assertEquals(false, app.getSharedPreferences("ads_config_cache", 0).getBoolean("adsEnabled", true))
    }
}
