/*
 * Robolectric tests of the series and movies tabs, each fragment hosted alone in a bare
 * FragmentActivity. The first three tests wait for a grid to hold the count the test backend
 * gives: 2 series, 3 movies, or an empty state once the backend is restarted with no dramas. They
 * then lay the grid out and check the Intent its first row starts. The last test removes each
 * fragment while its request thread is still waiting, and fails on any exception thrown on any
 * thread meanwhile.
 */
package com.evlatra.ui.series

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.ui.drama.DramaDetailActivity
import com.evlatra.ui.movies.MovieDetailActivity
import com.evlatra.ui.movies.MoviesFragment
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Before
    fun fresh() {
        // Read only for the effect of reading it before every test; the value is dropped.
        TestBackend.server
    }

    /**
     * commitNow adds the fragment to the activity's content view synchronously, so its views can
     * be found as soon as this returns.
     */
    private fun host(fragment: androidx.fragment.app.Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    @Test
    fun seriesShowsVisibleDramasAndOpensOne() {
        val activity = host(SeriesFragment())
        val grid = activity.findViewById<RecyclerView>(R.id.rvSeriesDramas)
        // The draft drama and the one above this version are dropped.
        assertTrue(idleUntil { (grid.adapter?.itemCount ?: 0) == 2 })
        // A layout pass so that position 0 has a view holder; without it the !! below throws.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 3000)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DramaDetailActivity::class.java.name, next.component!!.className)
        // d1 must be the first visible drama in the test data.
        assertEquals("d1", next.getStringExtra("dramaId"))
    }

    @Test
    fun seriesSaysSoWhenThereIsNothing() {
        // Restarts the backend with the original data but an empty dramas array. The finally block
        // restarts it with the defaults, so later tests see the full catalogue even when this
        // assertion fails.
        TestBackend.restart(org.json.JSONObject(TestBackend.originalData()).put("dramas", org.json.JSONArray()).toString())
        try {
            val activity = host(SeriesFragment())
            assertTrue(idleUntil { activity.findViewById<android.view.View>(R.id.tvEmpty).visibility == android.view.View.VISIBLE })
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun moviesShowsTheMoviesAndOpensOne() {
        val activity = host(MoviesFragment())
        val grid = activity.findViewById<RecyclerView>(R.id.rvMovies)
        assertTrue(idleUntil { (grid.adapter?.itemCount ?: 0) == 3 })
        grid.measure(0, 0); grid.layout(0, 0, 1080, 3000)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component!!.className)
        // The first movie is m1, sent under the extra key movieId rather than dramaId.
        assertEquals("m1", next.getStringExtra("movieId"))
    }

    @Test
    fun tabsLeftWhileTheirListLoadsDoNotCrash() {
        // An exception on a worker thread would not fail the test by itself, so the default
        // handler collects them all. It synchronizes because several threads may report at once,
        // and the previous handler is restored in finally.
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            val gate = CountDownLatch(1)
            TestBackend.withRawServer("""{"success":true,"data":[]}""", gate = gate) {
                val workers = listOf(SeriesFragment() to "dramasRequestThread", MoviesFragment() to "moviesRequestThread").map { (fragment, field) ->
                    val activity = host(fragment)
                    // Reads the fragment's private thread field by name through reflection, before
                    // the fragment is removed. Renaming either field makes getDeclaredField throw
                    // NoSuchFieldException, and a null field fails the cast.
                    val worker = fragment.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(fragment) as Thread
                    // The user leaves: the fragment is removed while its request is still waiting for the answer.
                    activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
                    worker
                }
                // The latch is released only after both fragments have been removed.
                gate.countDown()
                // Each join waits at most ten seconds; a thread still running after that is not
                // reported.
                workers.forEach { it.join(10_000) }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Compares against an empty list so that a failure prints the collected throwables.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
