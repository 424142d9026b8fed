/*
 * Checks the profile tab of MainActivity for the signed-in free user u1. The tests cover the name,
 * email, version and about text, the link rows supplied by the backend, the favourites and
 * notifications rows, and the edit-name dialog. The profile helper saves the session, selects the
 * profile tab and waits for the backend links before the tests read rows by index.
 */
package com.evlatra.ui.profile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.databinding.ActivityMainBinding
import com.evlatra.app.findEdit
import com.evlatra.app.idleUntil
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.main.MainActivity
import com.evlatra.ui.notifications.NotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun profile(): Pair<MainActivity, View> {
        TestBackend.server
        SessionManager(app).saveUser("u1", "Aylin", "aylin@example.org", "t", "free")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)).bottomNav.selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idle()
        // The root view of tvUsername holds the whole window, so the other profile views are found
        // through it.
        val view = activity.findViewById<View>(R.id.tvUsername).rootView
        // The links come from the backend: 3 enabled ones after the two fixed rows.
        idleUntil { activity.findViewById<LinearLayout>(R.id.mainContentContainer).childCount == 5 }
        return activity to view
    }

    /**
     * Rows 0 and 1 are favourites and notifications, and rows 2 to 4 are the backend links in
     * backend order.
     */
    private fun row(activity: MainActivity, index: Int) = activity.findViewById<LinearLayout>(R.id.mainContentContainer).getChildAt(index) as TextView

    @Test
    fun showsTheUserTheLinksAndTheVersion() {
        val (activity, view) = profile()
        assertEquals("Aylin", view.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tvInfo).text.contains("aylin@example.org"))
        assertEquals("Version 1.0.3", view.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals("EvlaTra streams dramas and movies.", view.findViewById<TextView>(R.id.tvAbout).text.toString())
        // Icons by guessIcon; the disabled link is left out.
        assertEquals(listOf("🟢  WhatsApp support", "▶️  YouTube", "✈️  Telegram"), (2..4).map { row(activity, it).text.toString() })
        // The YouTube row opens its URL. The Telegram row starts nothing and shows the
        // link_not_available toast instead.
        row(activity, 3).performClick()
        assertEquals("https://example.org/youtube", shadowOf(activity).nextStartedActivity.dataString)
        row(activity, 4).performClick()
        assertEquals(app.getString(R.string.link_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowsOpenFavouritesAndNotifications() {
        val (activity, _) = profile()
        row(activity, 0).performClick()
        assertEquals(FavoritesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        row(activity, 1).performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun editNameRefusesBlankAndKeepsTheNewName() {
        val (_, view) = profile()
        // Whitespace-only input keeps the dialog open. A real name updates tvUsername and the name
        // stored by SessionManager.
        view.findViewById<View>(R.id.icEditName).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = findEdit(dialog.window!!.decorView)!!
        input.setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        input.setText("Aylin K")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Aylin K", view.findViewById<TextView>(R.id.tvUsername).text.toString())
        assertEquals("Aylin K", SessionManager(app).name)
    }
}
