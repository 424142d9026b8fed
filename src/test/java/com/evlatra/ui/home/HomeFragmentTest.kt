/*
 * Tests HomeFragment hosted in a plain FragmentActivity, with the home sections loaded from
 * TestBackend. The first test waits for the hero, category and latest-episode sections to fill,
 * then clicks each entry and checks the extras of the intent it starts. The second seeds the
 * recent_watch_prefs list and checks its order and the clear button. The third calls
 * HomeFragment.categoryDramas directly, with no views involved.
 */
package com.evlatra.ui.home

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.app.network.ApiContent
import com.evlatra.app.network.ApiDrama
import com.evlatra.app.network.ApiHomeCategory
import com.evlatra.app.databinding.FragmentHomeBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Test
    fun showsItsSectionsAndCardsOpenWhatTheyStandFor() {
        // The value is discarded; the line runs only for whatever evaluating TestBackend.server
        // does.
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        // homeScroll's parent is the fragment's root view, which is what the binding needs.
        val b = FragmentHomeBinding.bind(activity.findViewById<View>(R.id.homeScroll).parent as View)
        // The sections fill only after the data arrives, so the test idles until there are 4 hero
        // items, 2 categories and at least one latest episode.
        assertTrue(idleUntil { b.heroTrack.childCount == 4 && b.categoriesContainer.childCount == 2 && b.latestEpisodesContainer.childCount > 0 })
        assertEquals(View.VISIBLE, b.latestEpisodesSection.visibility)
        assertEquals(View.GONE, b.recentWatchSection.visibility)
        fun next() = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        // Each click is followed straight away by next(), which takes that intent off the queue,
        // so opened[i] belongs to hero item i.
        val opened = (0 until 4).map { b.heroTrack.getChildAt(it).performClick(); next() }
        assertEquals("d1", opened[0].getStringExtra("dramaId"))
        assertEquals("m1", opened[1].getStringExtra("movieId"))
        assertEquals("Urdu Dubbed", opened[2].getStringExtra("folderName"))
        // The fourth hero item opens a link, so it is checked through dataString and not an extra.
        assertEquals("https://example.org/channel", opened[3].dataString)
        b.latestEpisodesContainer.getChildAt(0).performClick()
        val latest = next()
        assertEquals("e201", latest.getStringExtra("targetEpisodeId"))
        assertEquals(2, latest.getIntExtra("targetSeason", -1))
        assertTrue(latest.getBooleanExtra("fromLatestEpisode", false))
        // A row's "See all" opens the category as a folder.
        val header = (b.categoriesContainer.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        header.getChildAt(1).performClick()
        assertEquals("c1", next().getStringExtra("folderId"))
        b.ivSearch.performClick()
        assertEquals("com.evlatra.ui.search.SearchActivity", next().component!!.className)
    }

    @Test
    fun continueWatchingListsNewestFirstAndClears() {
        TestBackend.server
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The entry with time 2 is newer than the one with time 1, so e102 must come first as
        // child 0 of recentWatchContainer.
        app.getSharedPreferences("recent_watch_prefs", 0).edit().putString("recent_watch_list", org.json.JSONArray()
            .put(org.json.JSONObject().put("dramaId", "d2").put("dramaTitle", "Older").put("episodeId", "e301").put("time", 1))
            .put(org.json.JSONObject().put("dramaId", "d1").put("dramaTitle", "Newer").put("episodeId", "e102").put("season", 1).put("episodeNumber", 2).put("time", 2)).toString()).commit()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        val b = FragmentHomeBinding.bind(activity.findViewById<View>(R.id.homeScroll).parent as View)
        // No idleUntil here: the recent section comes from the preferences written before the
        // fragment was added, and it is already visible once commitNow returns.
        assertEquals(View.VISIBLE, b.recentWatchSection.visibility)
        b.recentWatchContainer.getChildAt(0).performClick()
        assertEquals("e102", org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.getStringExtra("targetEpisodeId"))
        b.btnClearRecent.performClick()
        assertEquals(View.GONE, b.recentWatchSection.visibility)
        // Clearing empties the stored list itself, not just the section shown on screen.
        assertEquals(0, HomeFragment.recentEntries(app).size)
    }

    @Test
    fun categoryMembersFollowTheCategoryOrder() {
        // Drama a belongs to c1 by id with order 2, b matches the category's slug trending with
        // order 1, and c belongs only to c2.
        val a = ApiDrama(id = "a", homeCategoryIds = listOf("c1"), homeCategoryOrders = mapOf("c1" to 2L), position = 1)
        val b = ApiDrama(id = "b", homeCategories = listOf("trending"), homeCategoryOrders = mapOf("trending" to 1L), position = 2)
        val c = ApiDrama(id = "c", homeCategoryIds = listOf("c2"))
        val category = ApiHomeCategory(id = "c1", name = "Trending", slug = "trending")
        // Sorting by position (a is 1, b is 2) would put a first. The expected b then a shows the
        // per-category order wins, and c is left out.
        assertEquals(listOf("b", "a"), HomeFragment.categoryDramas(category, listOf(a, b, c)).map { it.id })
    }
}
