package com.evlatra.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.evlatra.ui.downloads.SeljukDownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvlaTraAppTest {

    @Test
    fun startClearsOldCachesOnceAndLoadsTheDownloads() {
        // Robolectric runs the application's onCreate before the test body, so the migration flag
        // is already set here.
        val app = RuntimeEnvironment.getApplication() as EvlaTraApp
        assertTrue(app.getSharedPreferences("seljuk_cache_migration", Context.MODE_PRIVATE).getBoolean("cleared_heavy_cache_v2", false))
        // A second start keeps what the caches hold now: the clear runs once per install.
        val detail = app.getSharedPreferences("seljuk_detail_disk_cache", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the value is in place before the second start.
        detail.edit().putString("k", "v").commit()
        // A download whose file is gone is pruned when the manager starts.
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(7, "T", "/no/such/file.mp4",
            SeljukDownloadManager.Status.COMPLETE, 100, 1f, 1f))
        // A second onCreate on the same instance must leave the detail cache alone and must prune
        // download 7.
        app.onCreate()
        assertEquals("v", detail.getString("k", null))
        assertTrue(SeljukDownloadManager.getAll().none { it.id == 7 })
        assertTrue(EvlaTraApp.instance === app)
    }
}
