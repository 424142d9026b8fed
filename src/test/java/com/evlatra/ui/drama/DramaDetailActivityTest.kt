package com.evlatra.ui.drama

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.ads.AdActivity
import com.evlatra.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DramaDetailActivityTest {

    @Before
    fun fresh() {
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
        DramaDetailActivity.Api.responseCache.clear()
    }

    private fun open(dramaId: String) = Robolectric.buildActivity(
        DramaDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DramaDetailActivity::class.java).putExtra("dramaId", dramaId)
    ).setup().get()

    private fun signIn() {
        val res = runBlocking { ApiClient.post("login", mapOf("email" to "aylin@example.org", "password" to "secret1")) }
        val u = res.getJSONObject("data")
        SessionManager(RuntimeEnvironment.getApplication()).saveUser(u.getString("uid"), u.getString("name"), u.getString("email"), u.getString("token"), u.getString("plan"))
    }

    @Test
    fun showsTheDramaAndItsEpisodes() {
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        assertEquals("Sultan of the Steppe", activity.findViewById<TextView>(R.id.tvDramaTitleFull).text.toString())
    }

    @Test
    fun blankIdClosesWithAToast() {
        val activity = open("")
        assertTrue(activity.isFinishing)
        assertEquals("Drama not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guestPlayingGetsTheGuestNotice() {
        SessionManager(RuntimeEnvironment.getApplication()).clear()
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    }

    @Test
    fun signedInUserPlaysTheFreeEpisodeThroughTheServerSheet() {
        signIn()
        RuntimeEnvironment.getApplication().getSharedPreferences("ads_config_cache", 0).edit().putBoolean("adsEnabled", false).commit()
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick()
        // Two servers: the sheet lists them; the first opens the player on its URL.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val sheet = ShadowDialog.getLatestDialog()
        val servers = sheet.findViewById<android.widget.LinearLayout>(R.id.server1QualityContainer)
        assertTrue(servers.childCount + sheet.findViewById<android.widget.LinearLayout>(R.id.moreServersContainer).childCount >= 2)
        (if (servers.childCount > 0) servers.getChildAt(0) else sheet.findViewById<android.widget.LinearLayout>(R.id.moreServersContainer).getChildAt(0)).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("videoUrl")!!.endsWith("e101-720.mp4"))
        @Suppress("UNCHECKED_CAST")
        val eps = started.getSerializableExtra("episodes") as ArrayList<HashMap<String, String>>
        assertEquals(3, eps.size)
    }

    @Test
    fun lockedEpisodeAsksForPremium() {
        signIn()
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivEpisodeLock).visibility)
        row.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(shadowOf(activity).peekNextStartedActivity()?.component?.className != AdActivity::class.java.name)
    }
}
