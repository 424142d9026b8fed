package com.evlatra.ui.main

import android.os.Looper
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.databinding.ActivityMainBinding
import com.evlatra.app.network.ApiContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun fresh() {
        TestBackend.server
        ApiContent.clearOldHeavyApiCaches()
    }

    private fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnHomeWithTheAnnouncementAndSwitchesTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(0, binding.viewPager.currentItem)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("AnnouncementDialog"))
        binding.bottomNav.selectedItemId = R.id.nav_movies
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, binding.viewPager.currentItem)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, binding.viewPager.currentItem)
    }
}
