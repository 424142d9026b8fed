/*
 * Drives MainActivity under Robolectric against the shared TestBackend. The tests cover tab
 * switching and Back, the profile tab for guests and users, the openDownloads extra, the offline
 * snackbar, the proxy block dialog, the announcement dialog and the optStringAny and optBoolAny
 * helpers. Before each test the heavy API caches are cleared, so content is fetched again. After
 * each test the backend is restarted, because helpers such as announcement restart it with altered
 * data.
 */
package com.evlatra.ui.main

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.databinding.ActivityMainBinding
import com.evlatra.app.idleUntil
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.SessionManager
import com.evlatra.app.network.optBoolAny
import com.evlatra.app.network.optStringAny
import com.evlatra.ui.auth.LoginActivity
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Referenced only for its side effect on the backend; the value is unused.
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
    }

    @After
    fun restore() = TestBackend.restart()

    /**
     * Runs MainActivity through resume and binds ActivityMainBinding to the first child of the
     * content frame, which is the activity's root layout.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): Pair<MainActivity, ActivityMainBinding> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
    }

    /**
     * Restarts the backend with the original data, with firestore/app_config/announcement replaced
     * by doc, and starts MainActivity. It waits up to 1500 ms for a fragment tagged
     * AnnouncementDialog and reports whether one appeared, so a false result always costs the full
     * wait.
     */
    private fun announcement(doc: JSONObject): Boolean {
        TestBackend.restart(JSONObject(TestBackend.originalData()).apply {
            getJSONObject("firestore").getJSONObject("app_config").put("announcement", doc)
        }.toString())
        val (activity, _) = start()
        idleUntil(1500) { activity.supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null }
        return activity.supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null
    }

    @Test
    fun startsOnHomeWithTheAnnouncementAndSwitchesTabs() {
        val (activity, binding) = start()
        assertEquals(0, binding.viewPager.currentItem)
        // The default backend data carries an announcement, so the dialog appears on Home.
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null })
        // Each bottom-nav item maps to a fixed pager position: series 1, movies 2 and downloads 3,
        // with Home at 0 and the profile at 4.
        for ((id, position) in listOf(R.id.nav_series to 1, R.id.nav_movies to 2, R.id.nav_downloads to 3)) {
            binding.bottomNav.selectedItemId = id
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(position, binding.viewPager.currentItem)
        }
        // Back from another tab goes Home; Back on Home leaves.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, binding.viewPager.currentItem)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun profileTabForAGuestOpensSignInAndForAUserShowsTheProfile() {
        // With no session, the profile tab starts LoginActivity and the pager stays on Home. After
        // saveUser, a fresh activity moves to position 4 instead.
        SessionManager(app).clear()
        val (guest, guestTabs) = start()
        guestTabs.bottomNav.selectedItemId = R.id.nav_profile
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        assertEquals(0, guestTabs.viewPager.currentItem)
        SessionManager(app).saveUser("u1", "Aylin", "aylin@example.org", "t", "free")
        val (_, userTabs) = start()
        userTabs.bottomNav.selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, userTabs.viewPager.currentItem)
    }

    @Test
    fun openDownloadsOpensTheDownloadsTab() {
        // The openDownloads extra selects position 3 once the main looper has run.
        val (_, binding) = start(Intent(app, MainActivity::class.java).putExtra("openDownloads", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, binding.viewPager.currentItem)
    }

    @Test
    fun offlineHintOnlyOnTheOnlineTabs() {
        // The active network is first given the INTERNET and VALIDATED capabilities, so no
        // snackbar shows. With no capabilities, a new activity shows one, and it goes away once
        // the Downloads tab is selected.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        val (onlineActivity, _) = start()
        assertFalse(snackbarShown(onlineActivity))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val (offline, tabs) = start()
        assertTrue(snackbarShown(offline))
        tabs.bottomNav.selectedItemId = R.id.nav_downloads
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(snackbarShown(offline))
    }

    /**
     * Walks the whole window tree depth first and returns true as soon as any SnackbarLayout is
     * found.
     */
    private fun snackbarShown(activity: MainActivity): Boolean {
        fun find(v: android.view.View): Boolean = v is Snackbar.SnackbarLayout ||
            (v is android.view.ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(activity.window.decorView)
    }

    @Test
    fun aProxyBlocksTheAppUntilItCloses() {
        // Any HTTP proxy in the global settings makes MainActivity show an AlertDialog whose
        // message contains proxy_flag, and its positive button finishes the activity. The setting
        // is cleared in finally so it cannot reach later tests.
        Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, "10.0.0.1:8080")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("proxy_flag"))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        } finally {
            Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, null)
        }
    }

    @Test
    fun announcementIsSkippedWhenInactiveOrBlank() {
        // A document with active false is skipped even when it has a title. So is one whose status
        // is active but has nothing else. Status active plus a message is enough to show the
        // dialog.
        assertFalse(announcement(JSONObject().put("active", false).put("title", "T")))
        assertFalse(announcement(JSONObject().put("status", "active")))
        assertTrue(announcement(JSONObject().put("status", "active").put("message", "M")))
    }

    @Test
    fun announcementArrivingWhileAwayShowsOnReturn() {
        // The raw server holds its reply until the latch opens, so the announcement arrives only
        // after the activity has stopped and saved its state. The dialog must not appear then, and
        // must appear once the activity restarts and resumes.
        val gate = CountDownLatch(1)
        TestBackend.withRawServer("""{"success":true,"data":{"active":true,"title":"Later"}}""", gate = gate) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // The user leaves before the announcement arrives: the activity stops and saves its state.
            controller.pause().stop().saveInstanceState(Bundle())
            gate.countDown()
            assertFalse(idleUntil(1500) { controller.get().supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null })
            controller.restart().resume()
            assertTrue(idleUntil { controller.get().supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null })
        }
    }

    @Test
    fun optHelpersTakeTheFirstPresentNonBlankKey() {
        // Keys a and b are blank or null and are skipped, and c is trimmed to x. A list with only
        // blank or missing keys returns the given default, d.
        val doc = JSONObject().put("a", "").put("b", JSONObject.NULL).put("c", " x ").put("on", "active").put("off", 0).put("odd", "maybe")
        assertEquals("x", optStringAny(doc, arrayOf("a", "b", "c")))
        assertEquals("d", optStringAny(doc, arrayOf("a", "missing"), "d"))
        // Key a is blank and skipped, so on, with the value active, decides true. Key off holds 0,
        // which reads as false.
        assertTrue(optBoolAny(doc, false, "a", "on"))
        assertFalse(optBoolAny(doc, true, "off", "on"))
        // With default true, odd (maybe) placed before off gives true, so an unrecognised string
        // does not fall through to the 0 in off.
        assertTrue(optBoolAny(doc, true, "odd", "off"))
    }
}
