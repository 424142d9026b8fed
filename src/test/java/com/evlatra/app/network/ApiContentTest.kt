/*
 * Checks ApiContent's listings, JSON field parsing, caching and failure handling, and
 * PublicConfigApi's config reads, against the backend that TestBackend runs on its fixed port.
 * Each test starts from the backend's own data and empty memory caches. A test that needs other
 * data builds it with data(), which edits a copy of the original JSON, restarts the backend with
 * it and clears the caches so the next call reaches the new server. withRawServer swaps in a bare
 * HTTP server to produce error statuses, non-JSON bodies, or no server at all. After each test the
 * backend is restarted, so later tests see the default data again.
 */
package com.evlatra.app.network

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.evlatra.app.TestBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiContentTest {

    @Before
    fun fresh() {
        // The application's start primes the listings in the background: wait for it, so that it cannot refill the caches cleared here.
        val priming = ApiContent::class.java.getDeclaredField("refreshScope").apply { isAccessible = true }.get(null) as CoroutineScope
        runBlocking { priming.coroutineContext.job.children.forEach { it.join() } }
        // The backend is restarted before the caches are cleared, so each test's first request
        // reaches a freshly loaded server with the original data.
        TestBackend.restart()
        // Clearing here also empties the memory cache (see
        // memoryCacheServesTheSameListWithinTenSeconds), so each test's first listing call goes to
        // the network.
        ApiContent.clearOldHeavyApiCaches()
    }

    @After
    fun restore() = TestBackend.restart()

    /**
     * Parses the original JSON, applies edit and serialises it again, so a test changes only the
     * keys it touches; e.g. data { put("dramas", JSONArray()) } gives the same document with no
     * dramas.
     */
    private fun data(edit: JSONObject.() -> Unit): String = JSONObject(TestBackend.originalData()).apply(edit).toString()

    @Test
    fun listsLoadFromTheBackendFilteredAndOrdered() = runBlocking {
        assertEquals(listOf("d1", "d2", "d3", "d4"), ApiContent.dramas().map { it.id })
        assertEquals(listOf("m1", "m2", "m3", "m4"), ApiContent.movies().map { it.id })
        // Disabled folders and categories are dropped.
        assertEquals(listOf("f1", "f2"), ApiContent.folders().map { it.id })
        assertEquals(listOf("c1", "c2"), ApiContent.homeCategories().map { it.id })
        // The hero without an image is dropped; the others keep their action types.
        assertEquals(listOf("drama", "movie", "folder", "link"), ApiContent.heroItems().map { it.actionType })
        // Season then number, only the drama asked for.
        assertEquals(listOf("e101", "e102", "e103", "e201", "e202"), ApiContent.episodes("d1").map { it.id })
        // Newest first, hidden and showInLatest=false episodes left out.
        assertEquals(listOf("e201", "e103", "e302"), ApiContent.latestEpisodes(4).map { it.id })
    }

    @Test
    fun keySpellingsAndDefaultsAreRead() {
        // Snake_case keys sit inside a data wrapper, with badge outside it. totalSeasons 0 is
        // expected to read as 1 season. home_category_ids mixes strings and {id} objects, and the
        // duplicate "a" is kept once. folder_orders arrives as a JSON string and is parsed into
        // Long values.
        val drama = ApiContent.drama(JSONObject("""{"data":{"drama_id":"x","name":"N","totalSeasons":0,"home_category_ids":["a",{"id":"b"},"a"],"folder_orders":"{\"f\":3}"},"badge":"B"}"""))
        assertEquals("x", drama.id)
        assertEquals("N", drama.title)
        assertEquals(1, drama.seasons)
        assertEquals(listOf("a", "b"), drama.homeCategoryIds)
        assertEquals(mapOf("f" to 3L), drama.folderOrders)
        assertEquals("B", drama.badge)
        // episode_number 0 is expected to become 1, and the title falls back to "Episode 1".
        // Status draft maps to visibility hidden. play_servers is a JSON string, and the first
        // server with a non-empty url, u2, becomes playUrl.
        val ep = ApiContent.episode(JSONObject("""{"episode_id":"e","drama_id":"d","episode_number":0,"status":"draft","play_servers":"[{\"url\":\"\"},{\"url\":\"u2\"}]"}"""))
        assertEquals(1, ep.number)
        assertEquals(1, ep.episodeNumber)
        assertEquals("Episode 1", ep.title)
        assertEquals("hidden", ep.visibility)
        assertEquals("u2", ep.playUrl)
        // A movie with no download access field is expected to default to premium.
        assertEquals("premium", ApiContent.movie(JSONObject("""{"movie_id":"m"}""")).downloadAccess)
    }

    @Test
    fun latestFallsBackToTheEpisodeListWhenNothingIsFlagged() = runBlocking {
        // Only the first two episodes stay published, with publishedAt 1 and 2; every other
        // episode becomes hidden.
        TestBackend.restart(data {
            val eps = getJSONArray("episodes")
            for (i in 0 until eps.length()) eps.getJSONObject(i).put("visibility", if (i < 2) "published" else "hidden")
            eps.getJSONObject(0).put("publishedAt", 1)
            eps.getJSONObject(1).put("publishedAt", 2)
            put("episodes", eps)
        })
        ApiContent.clearOldHeavyApiCaches()
        // The latest list's one row is hidden, so the published episodes of list_episodes are used.
        assertEquals(listOf("e102"), ApiContent.latestEpisodes(1).map { it.id })
    }

    @Test
    fun linksFetchedForAnEpisodeKeepItsOwnFields() = runBlocking {
        // Every field a link fetch does not supply is set to a non-default value, so the assertion
        // shows each one survived episodeWithLinks while playUrl came from the backend.
        val ep = ApiEpisode(id = "e102", dramaId = "d1", badge = "NEW", subtitleSource = "https://example.org/e102.vtt",
            minVersionCode = 5L, latestRank = 9L, publishedAt = 7L, showInLatest = false)
        val linked = ApiContent.episodeWithLinks(ep)
        assertTrue(linked.playUrl.endsWith("e102-720.mp4"))
        assertEquals(listOf<Any>("NEW", "https://example.org/e102.vtt", 5L, 9L, 7L, false),
            listOf(linked.badge, linked.subtitleSource, linked.minVersionCode, linked.latestRank, linked.publishedAt, linked.showInLatest))
    }

    @Test
    fun memoryCacheServesTheSameListWithinTenSeconds() = runBlocking {
        assertEquals(4, ApiContent.dramas().size)
        // The backend now has no dramas, but the next call still returns 4 from the memory cache;
        // only clearing the cache exposes the empty list.
        TestBackend.restart(data { put("dramas", org.json.JSONArray()) })
        assertEquals(4, ApiContent.dramas().size)
        ApiContent.clearOldHeavyApiCaches()
        assertEquals(0, ApiContent.dramas().size)
    }

    @Test
    fun failedListingFallsBackToADiskCopyUnderAnHourOld() = runBlocking {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("seljuk_api_disk_cache", Context.MODE_PRIVATE)
        val body = """{"success":true,"data":[{"id":"saved","title":"Saved"}]}"""
        // Disk entries are keyed by the request path plus "_time" and "_body". This copy is dated
        // 30 minutes ago, inside the hour.
        prefs.edit().putLong("list_dramas?_time", System.currentTimeMillis() - 30 * 60_000L).putString("list_dramas?_body", body).commit()
        // An error status whose body carries no success flag is a failure too, and leaves the disk copy in place.
        val errorStatus = TestBackend.withRawServer("""{"error":"down"}""", status = 500) { runBlocking { ApiContent.dramas().map { it.id } } }
        assertEquals(listOf("saved"), errorStatus)
        // A rejected API key is a failure too, so the same 30-minute-old copy is served.
        TestBackend.restart(data { put("apiKey", "another key") })
        assertEquals(listOf("saved"), ApiContent.dramas().map { it.id })
        // Back-dated to 61 minutes, the copy is too old to use, so the failing request yields an
        // empty list.
        prefs.edit().putLong("list_dramas?_time", System.currentTimeMillis() - 61 * 60_000L).commit()
        assertEquals(emptyList<String>(), ApiContent.dramas().map { it.id })
    }

    @Test
    fun failuresBecomeAFailureObject() = runBlocking {
        // With a changed key the backend refuses, and ApiClient passes its message through with
        // success false.
        TestBackend.restart(data { put("apiKey", "another key") })
        val refused = ApiClient.get("list_dramas")
        assertFalse(refused.getBoolean("success"))
        assertEquals("Invalid API key", refused.getString("message"))
        // A non-JSON body becomes a failure whose message is the raw body text.
        val html = TestBackend.withRawServer("<html>down</html>") { runBlocking { ApiClient.get("list_dramas") } }
        assertFalse(html.getBoolean("success"))
        assertEquals("<html>down</html>", html.getString("message"))
        // With nothing listening on the port, the call still returns a failure object with null
        // data rather than throwing.
        val none = TestBackend.withRawServer(null) { runBlocking { ApiClient.get("list_dramas") } }
        assertFalse(none.getBoolean("success"))
        assertTrue(none.isNull("data"))
    }

    @Test
    fun configDocumentsReadAsObjectTextOrNothing() = runBlocking {
        // A known document returns its object, while an unknown one gives an empty JSONObject.
        assertEquals("Welcome", PublicConfigApi.getAppConfig("announcement").getString("title"))
        assertEquals(0, PublicConfigApi.getAppConfig("no_such_doc").length())
        // data may also arrive as a JSON string, which getSettings is expected to parse into an
        // object.
        val text = TestBackend.withRawServer("""{"success":true,"data":"{\"title\":\"T\"}"}""") {
            runBlocking { PublicConfigApi.getSettings("any") }
        }
        assertEquals("T", text.getString("title"))
    }
}
