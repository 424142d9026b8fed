/*
 * Exercises DramaDetailActivity against data served by TestBackend: loading a drama by id, listing
 * episodes in rvEpisodes, and the play, download, share, favourite and report flows, plus the Api
 * disk-cache fallback. fresh() empties ApiContent's heavy caches and the Api responseCache, so
 * each test fetches again instead of reusing an earlier response. paidPlan() restarts TestBackend
 * with edited data, and restore() restarts it with the defaults after every test. open() builds an
 * activity for an id, and episodes() waits for an exact row count and lays the list out so that
 * view holders exist. noticeButton() retries a tap until the showing dialog contains the wanted
 * text.
 */
package com.evlatra.ui.drama

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.findEdit
import com.evlatra.app.findText
import com.evlatra.app.idleUntil
import com.evlatra.app.playerReachesReady
import com.evlatra.app.signIn
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.ads.AdActivity
import com.evlatra.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
        // The value is discarded; the line runs only for whatever evaluating TestBackend.server
        // does.
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
        // Without this, an in-memory response from an earlier test could satisfy a request and
        // hide the fetch the test expects.
        DramaDetailActivity.Api.responseCache.clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so any work started from those
     * has already been queued when this returns.
     */
    private fun open(dramaId: String) = Robolectric.buildActivity(
        DramaDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DramaDetailActivity::class.java).putExtra("dramaId", dramaId)
    ).setup().get()

    private fun episodes(activity: DramaDetailActivity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        // The count must match exactly, which also confirms which season was loaded: 3 rows for
        // season 1 of d1 and 2 rows for season 2.
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == count })
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null and the `!!` calls throw. The 1080 by 4000
        // bounds leave room for every row.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list
    }

    /** The stand-in with the signed-in user on a paid plan, as the test's own call sets it. */
    private fun paidPlan(edit: JSONObject.() -> Unit = {}) {
        // The edits are made on a copy of originalData: the first user is set to premium with
        // planActive true, then the caller's edit runs on the same object before the server
        // restarts with the result.
        TestBackend.restart(JSONObject(TestBackend.originalData()).apply {
            getJSONArray("users").getJSONObject(0).put("plan", "premium").put("planActive", true)
            edit()
        }.toString())
        // Sign-in happens after the restart, so the session is created against the edited data.
        signIn()
    }

    @After
    fun restore() = TestBackend.restart()

    @Test
    fun targetEpisodeOpensItsSeasonHighlightedAndThePosterPlaysIt() {
        signIn()
        // commit() writes adsEnabled=false synchronously, so the value is in place before the
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("ads_config_cache", 0).edit().putBoolean("adsEnabled", false).commit()
        // Season 2, episode 2 and id e202 together point at the second row of season 2, which is
        // why the highlight check below compares position 1 with position 0.
        val intent = Intent(RuntimeEnvironment.getApplication(), DramaDetailActivity::class.java)
            .putExtra("dramaId", "d1").putExtra("targetSeason", 2).putExtra("targetEpisode", 2).putExtra("targetEpisodeId", "e202")
        val activity = Robolectric.buildActivity(DramaDetailActivity::class.java, intent).setup().get()
        val list = episodes(activity, 2)
        assertTrue(activity.findViewById<TextView>(R.id.tvSeasonLabel).text.contains("2"))
        val target = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<com.google.android.material.card.MaterialCardView>(R.id.cardRoot)
        val other = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<com.google.android.material.card.MaterialCardView>(R.id.cardRoot)
        // Any one of the three differences counts as a highlight, so this check does not depend on
        // which card attribute the adapter changes.
        assertTrue(target.strokeWidth > other.strokeWidth || target.strokeColor != other.strokeColor || target.cardBackgroundColor != other.cardBackgroundColor)
        // The poster button plays the target episode (locked for an unpaid plan: the premium dialog).
        activity.findViewById<View>(R.id.btnPlayPoster).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    }

    /** Opens a notice with tap() until the configuration it shows has loaded, and returns its button. */
    private fun noticeButton(text: String, tap: () -> Unit): View {
        var button: View? = null
        assertTrue(idleUntil {
            // The previous dialog is dismissed on each pass, so getLatestDialog can only find the
            // notice opened by this tap.
            ShadowDialog.getLatestDialog()?.dismiss()
            tap()
            // The main looper is idled so the dialog from tap() is shown before its text is
            // searched.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            button = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { findText(it, text) }
            button != null
        })
        return button!!
    }

    @Test
    fun noticeButtonsSendTheConfiguredMessagesAndLogin() {
        signIn()
        val activity = open("d1")
        val list = episodes(activity, 3)
        // For a signed-in user on an unpaid plan, row 1 is locked, so tapping play there brings up
        // the premium notice whose WhatsApp button is clicked.
        noticeButton("WhatsApp") { list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnPlay).performClick() }.performClick()
        // The exact URL, including its number and form-encoded message, has to equal what the
        // backend configuration serves for the premium notice.
        assertEquals("https://wa.me/920000000000?text=I+want+the+premium+plan.", shadowOf(activity).nextStartedActivity.dataString)
        // Clearing the session before building a second activity makes that activity see a guest,
        // so the same row-0 tap now gives the guest notice.
        SessionManager(RuntimeEnvironment.getApplication()).clear()
        val guest = open("d1")
        val rows = episodes(guest, 3)
        // The trailing Unit makes the lambda a () -> Unit as noticeButton requires, since
        // performClick returns a Boolean.
        val play = { rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick(); Unit }
        noticeButton("WhatsApp", play).performClick()
        assertEquals("https://wa.me/920000000000?text=Hello%2C+I+need+help+signing+in.", shadowOf(guest).nextStartedActivity.dataString)
        noticeButton("Login", play).performClick()
        assertEquals("com.evlatra.ui.auth.LoginActivity", shadowOf(guest).nextStartedActivity.component!!.className)
    }

    @Test
    fun tooNewDramaAsksForAnUpdate() {
        // d4 makes the activity finish on its own and show the update toast; idleUntil waits for
        // isFinishing because the decision comes after the load.
        val activity = open("d4")
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals("Please update the app to watch this drama.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun seasonSheetSwitchesAndReloads() {
        val activity = open("d1")
        episodes(activity, 3)
        activity.findViewById<View>(R.id.btnSeasonSelector).performClick()
        // The season selector opens as a dialog, so it is found the same way as the notices.
        val sheet = ShadowDialog.getLatestDialog()
        findText(sheet.window!!.decorView, "Season 2")!!.performClick()
        // Choosing Season 2 reloads the list, which drops from 3 rows to 2 for d1.
        val list = episodes(activity, 2)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvEpTitle).text.contains("A New Khan"))
    }

    @Test
    fun favouriteIsKeptAndRemoved() {
        signIn()
        val activity = open("d2")
        episodes(activity, 2)
        // Favourites live in two places in api_favorites: a boolean under the drama id, and the
        // items_json list.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("api_favorites", 0)
        activity.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(prefs.getBoolean("d2", false))
        assertTrue(prefs.getString("items_json", "")!!.contains("The Silk Road"))
        // A new page reads the favourite back; a second tap removes it from both stores.
        val again = open("d2")
        again.findViewById<View>(R.id.btnFavorite).performClick()
        assertFalse(prefs.getBoolean("d2", true))
        // Searching for the quoted "d2" checks for the id as a JSON string, so other text that
        // happens to contain d2 does not count.
        assertFalse(prefs.getString("items_json", "")!!.contains("\"d2\""))
    }

    @Test
    fun shareOpensTheShareSheet() {
        val activity = open("d1")
        episodes(activity, 3)
        activity.findViewById<View>(R.id.btnShare).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        findText(sheet.window!!.decorView, "More Apps")!!.performClick()
        // More Apps hands off to the system chooser, seen here as an ACTION_CHOOSER intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun paidUserDownloadsFromTheSheet() {
        paidPlan()
        val activity = open("d1")
        val list = episodes(activity, 3)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnDownload).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val sheet = ShadowDialog.getLatestDialog()
        // The first entry in recommendedContainer starts the download.
        sheet.findViewById<android.widget.LinearLayout>(R.id.recommendedContainer).getChildAt(0).performClick()
        // nextStartedService reads the service intent queued on the application, because the
        // download runs in DownloadService rather than in the activity.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("com.evlatra.ui.downloads.DownloadService", service.component!!.className)
        assertTrue(service.getStringExtra("extra_url")!!.endsWith("e102-720.mp4"))
        // extra_notif_id doubles as the manager's record id. A record with that id must already
        // exist as DOWNLOADING once the service is started, and the default of 0 applies only if
        // the extra is missing.
        assertEquals(com.evlatra.ui.downloads.SeljukDownloadManager.Status.DOWNLOADING,
            com.evlatra.ui.downloads.SeljukDownloadManager.get(service.getIntExtra("extra_notif_id", 0))!!.status)
    }

    @Test
    fun downloadRulesHideOffEpisodesAndRefusePlainHttp() {
        paidPlan {
            // Only the first link of the first episode is changed, which makes row 0 of d1 the
            // episode whose download must be refused.
            val ep = getJSONArray("episodes").getJSONObject(0)
            ep.getJSONArray("downloadLinks").getJSONObject(0).put("url", "http://127.0.0.1:1/e101.mp4")
        }
        val d2 = open("d2")
        val rows = episodes(d2, 2)
        // e302 has downloads off: no download button.
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnDownload).visibility)
        val d1 = open("d1")
        // Row 0 of d1 is the episode whose first download link was changed above.
        episodes(d1, 3).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDownload).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The `?.` lets the click be skipped when the sheet lists no recommended entry, so the
        // test holds whether the http link is hidden or refused on click.
        ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.recommendedContainer).getChildAt(0)?.performClick()
        // No service in the queue means the http URL never reached DownloadService.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun reportGoesToTheBackend() {
        signIn()
        val activity = open("d1")
        episodes(activity, 3)
        activity.findViewById<View>(R.id.btnReportInline).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.evlatra.ui.profile.ReportActivity", intent.component!!.className)
        val report = Robolectric.buildActivity(com.evlatra.ui.profile.ReportActivity::class.java, intent).setup().get()
        val root = report.window.decorView
        // The first Send with an empty message must be refused with the toast, before any text is
        // entered.
        findText(root, "Send")!!.performClick()
        assertEquals("Please describe the problem", ShadowToast.getTextOfLatestToast())
        findEdit(root)!!.setText("Episode 1 has no sound")
        findText(root, "Send")!!.performClick()
        // The report activity finishes only after the send completes, so the backend record is
        // read after it.
        assertTrue(idleUntil { report.isFinishing })
        // received["report"] holds what the server got for that kind of request; last() takes the
        // most recent.
        val kept = TestBackend.server.received["report"]!!.last()
        assertEquals("d1", kept["dramaId"])
        assertEquals("Episode 1 has no sound", kept["message"])
    }

    @Test
    fun showsTheDramaAndItsEpisodes() {
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        assertEquals("Sultan of the Steppe", activity.findViewById<TextView>(R.id.tvDramaTitleFull).text.toString())
        assertEquals("Historical", activity.findViewById<TextView>(R.id.tvRoundGenre).text.toString())
    }

    @Test
    fun linksArrivingAfterTheListChangedLeaveOtherEpisodesAlone() {
        val activity = open("d1")
        episodes(activity, 3)
        // The first episode is captured before the list changes, so the links request runs for an
        // episode that will no longer be listed.
        val first = activity.allEpisodes[0]
        // The list was reloaded while the links request ran, and the fetched episode is no longer in it.
        activity.allEpisodes = activity.allEpisodes.drop(1)
        // The request is passed index 0, which now belongs to e102. The assertion checks that the
        // result for e101 does not replace e102 at that index.
        runBlocking { resolveEpisodeLinks(first, activity, 0) {} }
        assertEquals(listOf("e102", "e103"), activity.allEpisodes.map { it.id })
    }

    @Test
    fun anErrorStatusFallsBackToTheSavedCopy() {
        val params = mapOf("dramaId" to "d1")
        // The saved copy is written under the same cacheKey that getDataArray computes for
        // list_episodes with these params.
        DramaDetailActivity.Api.writeDisk(DramaDetailActivity.Api.cacheKey("list_episodes", params), """{"success":true,"data":[{"id":"saved"}]}""")
        // The server answers every request with status 500 while the block runs, so the result can
        // only come from the disk copy.
        val rows = TestBackend.withRawServer("""{"error":"down"}""", status = 500) {
            runBlocking { DramaDetailActivity.Api.getDataArray("list_episodes", params) }
        }
        assertEquals("saved", rows.getJSONObject(0).getString("id"))
        // The copy read from disk is not put into responseCache, so a later call still goes to the
        // server first.
        assertTrue(DramaDetailActivity.Api.responseCache.isEmpty())
    }

    @Test
    fun blankIdClosesWithAToast() {
        // No idleUntil is needed: with a blank id the activity is already finishing once setup
        // returns.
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
        // The point the player saved for this episode comes back as resumePositionMs.
        RuntimeEnvironment.getApplication().getSharedPreferences("recent_watch_prefs", 0).edit().putLong("watch_time_e101", 5_000L).commit()
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnPlay).performClick()
        // Two servers: the sheet lists them; the first opens the player on its URL.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val sheet = ShadowDialog.getLatestDialog()
        val servers = sheet.findViewById<android.widget.LinearLayout>(R.id.server1QualityContainer)
        // Servers may be split between the first server's quality rows and the more-servers list,
        // so the two counts are added.
        assertTrue(servers.childCount + sheet.findViewById<android.widget.LinearLayout>(R.id.moreServersContainer).childCount >= 2)
        (if (servers.childCount > 0) servers.getChildAt(0) else sheet.findViewById<android.widget.LinearLayout>(R.id.moreServersContainer).getChildAt(0)).performClick()
        // The player is started after posted work, so the test waits for it; the result is not
        // asserted, and a missing intent fails on the next line.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("videoUrl")!!.endsWith("e101-720.mp4"))
        assertEquals(5_000L, started.getLongExtra("resumePositionMs", 0L))
        @Suppress("UNCHECKED_CAST")
        val eps = started.getSerializableExtra("episodes") as ArrayList<HashMap<String, String>>
        assertEquals(3, eps.size)
        // Servers travel as name::label::url, the form the player reads.
        assertTrue(eps[0]["servers"]!!.matches(Regex("Server 1::01::https://.*/e101-720\\.mp4\\|Server 2::02::https://.*/e101-480\\.mp4")))
        // The stand-in's stream plays, from the resume point.
        assertTrue(playerReachesReady(started, soughtMs = 5_000L))
    }

    @Test
    fun lockedEpisodeAsksForPremium() {
        signIn()
        val activity = open("d1")
        val list = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == 3 })
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        // The lock icon on row 1 shows before any tap, so a locked episode is visible in the list
        // itself.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivEpisodeLock).visibility)
        row.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertNotNull(ShadowDialog.getLatestDialog())
        // The `?.` makes the check pass when nothing was started. It fails only if the locked tap
        // opened AdActivity.
        assertTrue(shadowOf(activity).peekNextStartedActivity()?.component?.className != AdActivity::class.java.name)
    }
}
