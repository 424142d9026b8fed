/*
 * Exercises PlayerActivity and AdActivity under Robolectric with two-episode intents whose video
 * URLs point at port 1 on the local host. The player is therefore built, but media loads only when
 * a test serves a local file. The tests cover the media item and the FLAG_SECURE window, the
 * resume point in recent_watch_prefs, and the resize mode kept in player_prefs. They also cover
 * rotation and step seeks, HLS quality choices, speed, next-episode rules, ad timing with
 * ads_config_cache, a pinch gesture and the developer-options block. Settings and backend data
 * changed by a test are put back in finally blocks.
 */
package com.evlatra.ui.player

import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.ui.ads.AdActivity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Two episodes of drama d1, given as string maps that the player intent carries as a
     * Serializable list.
     */
    private fun episodes() = arrayListOf(
        hashMapOf("id" to "e101", "dramaId" to "d1", "dramaTitle" to "Sultan", "number" to "1", "season" to "1", "videoUrl" to "https://127.0.0.1:1/a.mp4"),
        hashMapOf("id" to "e102", "dramaId" to "d1", "dramaTitle" to "Sultan", "number" to "2", "season" to "1", "videoUrl" to "https://127.0.0.1:1/b.mp4")
    )

    /**
     * Starts on episode index 0 with that episode's URL, title and number, and passes the whole
     * list so the next button can step to e102.
     */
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
        // Pausing writes the watch time under watch_time_e101 and adds the episode to the JSON
        // string recent_watch_list.
        controller.pause()
        val prefs = app.getSharedPreferences("recent_watch_prefs", 0)
        assertTrue(prefs.contains("watch_time_e101"))
        assertTrue(prefs.getString("recent_watch_list", "")!!.contains("\"episodeId\":\"e101\""))
        controller.stop().destroy()
        // Left before READY, before the seek to the resume point: the saved point stays.
        Robolectric.buildActivity(PlayerActivity::class.java, playerIntent().putExtra("resumePositionMs", 20_000L)).setup().pause().stop().destroy()
        assertEquals(20_000L, prefs.getLong("watch_time_e101", -1))
    }

    @Test
    fun resizeModeCyclesAndIsRemembered() {
        val first = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        val view = first.findViewById<PlayerView>(R.id.playerView)
        // Clicking the resize button moves to another mode and stores its index. A second activity
        // starts in the same mode, and the stored index is unchanged.
        val before = view.resizeMode
        first.findViewById<android.view.View>(R.id.btnResizeMode).performClick()
        assertNotEquals(before, view.resizeMode)
        // The defaults differ (-1 here, -2 below), so the comparison fails if the key was never
        // written.
        val saved = app.getSharedPreferences("player_prefs", 0).getInt("resize_mode_index", -1)
        val second = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        assertEquals(view.resizeMode, second.findViewById<PlayerView>(R.id.playerView).resizeMode)
        assertEquals(saved, app.getSharedPreferences("player_prefs", 0).getInt("resize_mode_index", -2))
    }

    @Test
    fun rotateAndStepSeekActOnThePlayer() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        // The fullscreen button requests SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        view.findViewById<android.view.View>(R.id.btnFullscreenBottom).performClick()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Fast forward moves from 0 to 10000 ms and rewind brings it back to 0. The looper runs
        // after each click so the seek is applied before the position is read.
        view.findViewById<android.view.View>(R.id.exo_ffwd).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(10_000L, view.player!!.currentPosition)
        view.findViewById<android.view.View>(R.id.exo_rew).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0L, view.player!!.currentPosition)
    }

    @Test
    fun anHlsStreamWithTwoHeightsOffersAutoAndEachHeight() {
        // A phone has an H.264 decoder; Robolectric has none until one is registered.
        val avc = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileHigh)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel4 } }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setProfileLevels(avc.toTypedArray()).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        MediaCodecUtil.clearDecoderInfoCache()
        // A master playlist with a 360p and a 720p variant, each a one-segment media playlist.
        val dir = Files.createTempDirectory("hls").toFile()
        listOf("360", "720").forEach { File(dir, "$it.m3u8").writeText("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n") }
        File(dir, "master.m3u8").writeText("#EXTM3U\n" + listOf("640x360" to 800000, "1280x720" to 2800000).joinToString("") { (size, rate) ->
            "#EXT-X-STREAM-INF:BANDWIDTH=$rate,RESOLUTION=$size,CODECS=\"avc1.42c01e\"\n${size.substringAfter('x')}.m3u8\n" })
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent().putExtra("videoUrl", "file://$dir/master.m3u8")).setup().get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        val button = view.findViewById<android.widget.TextView>(R.id.btnQuality)
        // The quality button becomes visible only after the tracks are known, so up to 15 s of
        // waiting is allowed.
        assertTrue(idleUntil(15000) { button.visibility == android.view.View.VISIBLE })
        assertEquals("Auto", button.text.toString())
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Auto comes first, then one entry per height in ascending order. Picking item 1 sets
        // exactly one track override, and the format it selects is 360 pixels high.
        assertEquals(listOf("Auto", "360p", "720p"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        shadowOf(dialog.listView).performItemClick(1)
        assertEquals("360p", button.text.toString())
        val override = view.player!!.trackSelectionParameters.overrides.values.single()
        assertEquals(360, override.mediaTrackGroup.getFormat(override.trackIndices.single()).height)
    }

    @Test
    fun speedDialogSetsThePlaybackSpeed() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        view.findViewById<android.view.View>(R.id.btnSpeed).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val labels = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // Takes the entry labelled exactly 2x, or failing that the first label starting with 2.
        val twice = labels.indexOf("2x").takeIf { it >= 0 } ?: labels.indexOfFirst { it.startsWith("2") }
        shadowOf(dialog.listView).performItemClick(twice)
        assertEquals(2f, view.player!!.playbackParameters.speed)
    }

    @Test
    fun nextPlaysTheNextEpisodeOnlyForPremiumPlayback() {
        // Without isPremiumPlayback the next button leaves a.mp4 playing. With it, the player
        // moves to the second episode's b.mp4.
        val free = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        free.findViewById<android.view.View>(R.id.tvNext).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("https://127.0.0.1:1/a.mp4", free.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val premium = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent().putExtra("isPremiumPlayback", true)).setup().get()
        premium.findViewById<android.view.View>(R.id.tvNext).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("https://127.0.0.1:1/b.mp4", premium.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun adShowsItsLabelLetsSkipAfterTheDelayAndNeverAdvancesWithDurationZero() {
        // Turns ads on with skip allowed after 2 s, an ad duration of 0 and the label Partner.
        TestBackend.restart(org.json.JSONObject(TestBackend.originalData()).apply {
            getJSONObject("firestore").getJSONObject("settings").getJSONObject("ads")
                .put("adsEnabled", true).put("adSkipAfterSec", 2).put("adDurationSec", 0).put("adLabel", "Partner")
        }.toString())
        try {
            // AdActivity is given all of the player intent's extras.
            val ad = Robolectric.buildActivity(AdActivity::class.java, Intent(app, AdActivity::class.java).putExtras(playerIntent())).setup().get()
            val label = ad.findViewById<android.widget.TextView>(R.id.tvAdLabel)
            assertTrue(idleUntil { label.text.toString() == "Partner" })
            assertEquals("Partner", label.text.toString())
            val skip = ad.findViewById<android.view.View>(R.id.tvSkipAd)
            assertEquals(android.view.View.GONE, skip.visibility)
            // After 2.5 s of looper time, past the 2 s delay, the skip button becomes visible.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
            assertEquals(android.view.View.VISIBLE, skip.visibility)
            // Twenty more seconds pass and no activity starts: a duration of 0 does not end the ad
            // by itself.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(null, shadowOf(ad).peekNextStartedActivity())
            // The fetched settings are cached with adsEnabled true.
            assertTrue(app.getSharedPreferences("ads_config_cache", 0).getBoolean("adsEnabled", false))
            // Only the skip click hands over to PlayerActivity.
            skip.performClick()
            assertEquals(PlayerActivity::class.java.name, shadowOf(ad).nextStartedActivity.component!!.className)
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun adLeftBeforeItsSettingsArriveOpensNothing() {
        // The cache is emptied so the activity depends on the gated backend reply. The user backs
        // out and the activity is destroyed before the latch opens. Once the reply is cached, five
        // seconds of looper time pass, and the destroyed activity must not have started anything.
        val prefs = app.getSharedPreferences("ads_config_cache", 0)
        prefs.edit().clear().commit()
        val gate = CountDownLatch(1)
        TestBackend.withRawServer("""{"success":true,"data":{"adsEnabled":true,"adImageUrl":"https://127.0.0.1:1/ad.png","adDurationSec":1}}""", gate = gate) {
            val controller = Robolectric.buildActivity(AdActivity::class.java, Intent(app, AdActivity::class.java).putExtras(playerIntent())).setup()
            // Back while the settings document is still loading.
            controller.get().onBackPressedDispatcher.onBackPressed()
            controller.pause().stop().destroy()
            gate.countDown()
            assertTrue(idleUntil { prefs.contains("adsEnabled") })
            org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity())
        }
    }

    @Test
    fun theFingerLeftAfterAPinchIsMeasuredFromWhereItIs() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup().get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        // Builds multi-pointer MotionEvents from (x, y) pairs, giving pointer i the id i and the
        // finger tool type.
        val touch = shadowOf(view).onTouchListener
        fun event(action: Int, vararg at: Pair<Float, Float>) = MotionEvent.obtain(0L, 0L, action, at.size,
            Array(at.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(at.size) { i -> MotionEvent.PointerCoords().apply { x = at[i].first; y = at[i].second } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        touch.onTouch(view, event(MotionEvent.ACTION_DOWN, 60f to 90f))
        // The second finger goes down at pointer index 1, shifted into the action bits, at x 260.
        // Then the first finger, at index 0, lifts. Measured from where the remaining finger is,
        // the move is only 2 px by 1 px, so the seek hint must stay hidden. Measured from the
        // first finger's x of 60, it would be 202 px.
        touch.onTouch(view, event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60f to 90f, 260f to 90f))
        // The first finger lifts; the second moves a little.
        touch.onTouch(view, event(MotionEvent.ACTION_POINTER_UP, 60f to 90f, 260f to 90f))
        touch.onTouch(view, event(MotionEvent.ACTION_MOVE, 262f to 91f))
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.seekHint).visibility)
    }

    @Test
    fun developerOptionsBlockPlayback() {
        // With developer options on, a dialog shows and no player is attached to the view. The
        // setting goes back to 0 in finally.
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
        // With the default backend data, ads are off, so AdActivity goes straight to
        // PlayerActivity. It keeps the player intent's extras and the added ones, such as
        // isPremiumPlayback and episodeNumber.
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
