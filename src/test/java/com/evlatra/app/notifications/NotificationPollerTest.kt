/*
 * Exercises NotificationPoller's polling, fetching and tap intents, and the notifications list
 * screen, against the running backend. Each test first reads TestBackend.server so that the
 * object's initialiser starts the backend before any request. poll posts only items not seen
 * before, as the repeated polls show. Clearing the notification_poller preferences resets what
 * counts as seen. openIntent builds a MainActivity intent, which is expected to go on to a drama
 * page, an episode on it, or an external link.
 */
package com.evlatra.app.notifications

import android.app.NotificationManager
import android.content.Context
import com.evlatra.app.TestBackend
import com.evlatra.ui.drama.DramaDetailActivity
import com.evlatra.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPollerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun postsEachNewItemOnceAndNothingOnFailure() {
        TestBackend.server
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.getSharedPreferences("notification_poller", 0).edit().clear().commit()
        manager.cancelAll()
        NotificationPoller.poll(app)
        // The backend's data yields three items on the first poll. The second poll posts none
        // because those items are already seen.
        assertEquals(3, shadowOf(manager).allNotifications.size)
        manager.cancelAll()
        NotificationPoller.poll(app)
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // With the seen record cleared, a successful poll would post every item again, so the
        // empty result here shows that a "down" body posts nothing.
        app.getSharedPreferences("notification_poller", 0).edit().clear().commit()
        TestBackend.withRawServer("down") { NotificationPoller.poll(app) }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun theListScreenShowsTheItemsNewestFirstAndOpensEach() {
        TestBackend.server
        val screen = Robolectric.buildActivity(com.evlatra.ui.notifications.NotificationsActivity::class.java).setup().get()
        // The list is the first child of the content root's first child. It ends with four
        // children, and the first item sits at index 1, so index 0 holds another row.
        val list = ((screen.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0)) as android.view.ViewGroup
        com.evlatra.app.idleUntil { list.childCount == 4 }
        val first = list.getChildAt(1) as android.view.ViewGroup
        assertEquals("New episode", (first.getChildAt(0) as android.widget.TextView).text.toString())
        // Tapping the newest item, the e201 episode, is expected to start MainActivity with that
        // episode id as an extra.
        first.performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("e201", open.getStringExtra("episodeId"))
    }

    @Test
    fun dramaAndLinkNotificationsOpenTheirTargets() {
        TestBackend.server
        val items = NotificationPoller.fetch()
        val drama = Robolectric.buildActivity(MainActivity::class.java, NotificationPoller.openIntent(app, items.first { it.optString("id") == "n1" })).setup().get()
        // MainActivity may start other activities first, so started intents are drained until the
        // drama page appears.
        val page = generateSequence { shadowOf(drama).nextStartedActivity }.first { it.component?.className == DramaDetailActivity::class.java.name }
        assertEquals("d2", page.getStringExtra("dramaId"))
        val link = Robolectric.buildActivity(MainActivity::class.java, NotificationPoller.openIntent(app, items.first { it.optString("id") == "n3" })).setup().get()
        val view = generateSequence { shadowOf(link).nextStartedActivity }.first { it.action == android.content.Intent.ACTION_VIEW }
        assertEquals("https://example.org/channel", view.dataString)
    }

    @Test
    fun anEpisodeNotificationOpensTheDramaOnThatEpisode() {
        TestBackend.server
        val item = NotificationPoller.fetch().first { it.optString("episodeId") == "e201" }
        val main = Robolectric.buildActivity(MainActivity::class.java, NotificationPoller.openIntent(app, item)).setup().get()
        // The drama page may only be started after background loading, so the first 20 started
        // intents are checked; if none matches, the test idles until that intent is queued.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.take(20)
            .firstOrNull { it.component?.className == DramaDetailActivity::class.java.name }
            ?: run {
                com.evlatra.app.idleUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == DramaDetailActivity::class.java.name }
                shadowOf(main).nextStartedActivity
            }
        assertEquals("d1", opened.getStringExtra("dramaId"))
        // Episode e201 is expected to map to season 2, episode 1 of drama d1.
        assertEquals(2, opened.getIntExtra("targetSeason", -1))
        assertEquals(1, opened.getIntExtra("targetEpisode", -1))
    }
}
