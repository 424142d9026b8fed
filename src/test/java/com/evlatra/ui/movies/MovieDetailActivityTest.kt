/*
 * Runs MovieDetailActivity under Robolectric against the TestBackend movies m1 to m4 and an
 * unknown id. The tests cover the title and meta line, the hand-off to PlayerActivity, closing on
 * unknown or too-new movies, and when downloads start DownloadService depending on the movie's
 * flags and the user's plan. Started services are cleared before each test, so
 * peekNextStartedService sees only that test's starts. The backend is restarted afterwards because
 * the download test swaps in a premium user.
 */
package com.evlatra.ui.movies

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.app.playerReachesReady
import com.evlatra.app.signIn
import com.evlatra.app.network.ApiContent
import com.evlatra.ui.player.PlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MovieDetailActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
        shadowOf(app).clearStartedServices()
    }

    @After
    fun restore() = TestBackend.restart()

    /**
     * Opens the detail page for id and waits until the activity is finishing or the title has
     * text, the two ways loading ends here.
     */
    private fun open(id: String): MovieDetailActivity {
        val activity = Robolectric.buildActivity(MovieDetailActivity::class.java, Intent(app, MovieDetailActivity::class.java).putExtra("movieId", id)).setup().get()
        idleUntil { activity.isFinishing || activity.findViewById<TextView>(R.id.tvTitle).text.isNotEmpty() }
        return activity
    }

    @Test
    fun showsTheMovieAndPlaysIt() {
        val activity = open("m1")
        assertEquals("Siege of the Fortress", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The meta line joins year, genre, language and a runtime in hours and minutes with
        // bullets.
        assertEquals("2021 • Action • Urdu • 1h 52m", activity.findViewById<TextView>(R.id.tvMeta).text.toString())
        activity.findViewById<View>(R.id.btnPlayMovie).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getStringExtra("videoUrl")!!.endsWith("m1-720.mp4"))
        assertTrue(playerReachesReady(play))
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownAndTooNewMoviesClose() {
        assertTrue(open("nope").isFinishing)
        // m4 needs a newer app version, so the page closes with a toast asking the user to update.
        assertTrue(open("m4").isFinishing)
        assertEquals("Please update the app to watch this movie", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadFollowsTheMovieFlagsAndThePlan() {
        // Free access: starts DownloadService.
        open("m1").findViewById<View>(R.id.btnDownloadMovie).performClick()
        // Starting the service is not immediate, so the test waits for it before reading its class
        // name.
        assertTrue(idleUntil { shadowOf(app).peekNextStartedService() != null })
        assertEquals("com.evlatra.ui.downloads.DownloadService", shadowOf(app).nextStartedService.component!!.className)
        // Downloads off.
        open("m3").findViewById<View>(R.id.btnDownloadMovie).performClick()
        assertEquals("Download is not available for this movie.", ShadowToast.getTextOfLatestToast())
        // Premium access on an unpaid plan, then on a paid one.
        signIn()
        // m2 downloads need premium. On the signed-in user's plan a toast refuses the download and
        // no service starts.
        open("m2").findViewById<View>(R.id.btnDownloadMovie).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Downloads of this movie are for premium members." })
        assertNull(shadowOf(app).nextStartedService)
        // The first user is switched to an active premium plan and signed in again so the app
        // reads the new plan; now m2 starts the service.
        TestBackend.restart(JSONObject(TestBackend.originalData()).apply {
            getJSONArray("users").getJSONObject(0).put("plan", "premium").put("planActive", true)
        }.toString())
        signIn()
        open("m2").findViewById<View>(R.id.btnDownloadMovie).performClick()
        assertTrue(idleUntil { shadowOf(app).peekNextStartedService() != null })
    }
}
