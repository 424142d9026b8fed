/*
 * Robolectric tests of three list screens (search, folder dramas and favourites) run against the
 * test backend's catalogue. Each test builds its activity and waits through laidOut for the
 * adapter to reach an expected row count. It then lays the RecyclerView out so that rows exist,
 * clicks rows and reads the Intent the activity started. The expected ids, titles and counts come
 * from that catalogue: "SILK" matches only d2, d2 is "The Silk Road", f1 lists d2 then d1, and
 * "all" gives four dramas. Changing the test data changes these numbers.
 */
package com.evlatra.ui.search

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.drama.DramaDetailActivity
import com.evlatra.ui.folder.FolderDramasActivity
import com.evlatra.ui.profile.FavoritesActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    /**
     * A getter, so the application is looked up at each use rather than captured once when the
     * test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // The property is read only for the effect of reading it, and its value is dropped; this
        // and the cache call below run before every test.
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
    }

    /**
     * Asserts through idleUntil that the adapter reaches exactly count rows. It then measures with
     * spec 0 (unspecified) and lays the list out at 1080 by 3000 so that rows get view holders.
     * Without this pass findViewHolderForAdapterPosition returns null and the callers' !! throws,
     * as it would for a row that falls outside the 3000 px.
     */
    private fun laidOut(list: RecyclerView, count: Int): RecyclerView {
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) == count })
        list.measure(0, 0); list.layout(0, 0, 1080, 3000)
        return list
    }

    @Test
    fun searchFiltersByTitleAndOpensTheDrama() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.etSearch)
        val hint = activity.findViewById<TextView>(R.id.tvHint)
        val list = activity.findViewById<RecyclerView>(R.id.rvResults)
        // Typing before the catalogue has loaded finds nothing, so type until it has.
        assertTrue(idleUntil { field.setText("SILK"); (list.adapter?.itemCount ?: 0) == 1 })
        val results = laidOut(list, 1)
        // nextStartedActivity takes the next started Intent off Robolectric's queue, so each
        // click's Intent is read once.
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The single match for "SILK" is d2, so the click must start a screen with dramaId d2.
        assertEquals("d2", shadowOf(activity).nextStartedActivity.getStringExtra("dramaId"))
        field.setText("zzz")
        // A query with no match shows this exact hint, quotes included.
        assertEquals("No results found for \"zzz\"", hint.text.toString())
        field.setText("")
        // Clearing the query makes the hint visible again.
        assertEquals(View.VISIBLE, hint.visibility)
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Applies the caller's extras block to an Intent for FolderDramasActivity; setup() drives the
     * activity through to resumed.
     */
    private fun folder(extras: Intent.() -> Unit): FolderDramasActivity =
        Robolectric.buildActivity(FolderDramasActivity::class.java, Intent(app, FolderDramasActivity::class.java).apply(extras)).setup().get()

    /**
     * Returns the dramaId of each row in adapter order by clicking row i and reading the Intent
     * that click started. Each Intent is taken off the queue, so the ith id belongs to the ith
     * click; for f1 with count 2 this gives [d2, d1].
     */
    private fun ids(activity: FolderDramasActivity, count: Int): List<String> {
        val list = laidOut(activity.findViewById(R.id.rvFolderDramas), count)
        return (0 until count).map { i ->
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            shadowOf(activity).nextStartedActivity.getStringExtra("dramaId")!!
        }
    }

    @Test
    fun folderListsByIdByNameAndAll() {
        // By id, in the folder's order (d2 is 1st in f1).
        assertEquals(listOf("d2", "d1"), ids(folder { putExtra("folderId", "f1"); putExtra("folderName", "Urdu Dubbed") }, 2))
        // By name, as the hero's folder action opens it.
        assertEquals(listOf("d2"), ids(folder { putExtra("folderName", "Adventure") }, 1))
        // "all": every drama that is not a movie.
        assertEquals(4, ids(folder { putExtra("folderName", "all") }, 4).size)
        // An unknown folder id yields no rows, and the empty state is polled with idleUntil rather
        // than read at once.
        val empty = folder { putExtra("folderId", "nothing") }
        assertTrue(idleUntil { empty.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE })
    }

    @Test
    fun favouritesAreRepairedFromTheCatalogue() {
        // Saves a signed-in user first; the guest case at the end clears it again.
        SessionManager(app).saveUser("u1", "Aylin", "aylin@example.org", "t", "free")
        // Seeds the stored favourites with commit(), which writes synchronously, so the activity
        // built below reads both entries. One is d2 with a stale title and a blank poster, the
        // other an id that the catalogue lacks.
        app.getSharedPreferences("api_favorites", 0).edit().clear().putString("items_json", JSONArray()
            .put(JSONObject().put("dramaId", "d2").put("title", "Old title").put("poster", ""))
            .put(JSONObject().put("dramaId", "gone").put("title", "Kept title").put("poster", "p.jpg")).toString()).commit()
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val list = laidOut(activity.findViewById(R.id.rvFavorites), 2)
        val titles = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString() }
        // Only the set of titles is asserted, not the row order. d2's title is replaced by the
        // catalogue's "The Silk Road", while the unknown id keeps its stored "Kept title".
        assertEquals(setOf("The Silk Road", "Kept title"), titles.toSet())
        // The row is found by the index of its title, since the order is not checked.
        list.findViewHolderForAdapterPosition(titles.indexOf("The Silk Road"))!!.itemView.performClick()
        assertEquals(DramaDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A guest sees the empty state.
        SessionManager(app).clear()
        // After the session is cleared, the empty state is checked straight after setup, with no
        // waiting.
        val guest = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, guest.findViewById<View>(R.id.emptyState).visibility)
    }
}
