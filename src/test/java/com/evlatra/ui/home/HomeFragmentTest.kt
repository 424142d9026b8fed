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
    fun showsHeroesCategoriesAndLatestEpisodes() {
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        val b = FragmentHomeBinding.bind(activity.findViewById<View>(R.id.homeScroll).parent as View)
        assertTrue(idleUntil { b.heroTrack.childCount == 4 })
        assertEquals(2, b.categoriesContainer.childCount)
        assertEquals(View.VISIBLE, b.latestEpisodesSection.visibility)
        assertEquals(View.GONE, b.recentWatchSection.visibility)
    }

    @Test
    fun categoryMembersFollowTheCategoryOrder() {
        val a = ApiDrama(id = "a", homeCategoryIds = listOf("c1"), homeCategoryOrders = mapOf("c1" to 2L), position = 1)
        val b = ApiDrama(id = "b", homeCategories = listOf("trending"), homeCategoryOrders = mapOf("trending" to 1L), position = 2)
        val c = ApiDrama(id = "c", homeCategoryIds = listOf("c2"))
        val category = ApiHomeCategory(id = "c1", name = "Trending", slug = "trending")
        assertEquals(listOf("b", "a"), HomeFragment.categoryDramas(category, listOf(a, b, c)).map { it.id })
    }
}
