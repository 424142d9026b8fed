/*
 * Runs DownloadService through start, pause, resume and cancel intents. It then checks the records
 * in SeljukDownloadManager, the files, the notification and the gallery copy. start() adds a
 * DOWNLOADING record for the id before sending the start intent. Partial data is expected in
 * secure_download_parts/<filename>.part, and the finished file as offline_<id>.spv in
 * secure_offline_media. Pause, resume and cancel intents carry only the id, so the service reads
 * the URL, title and file from download_service_prefs entries keyed by that id. Each test uses its
 * own id, so the records of different tests do not collide.
 */
package com.evlatra.ui.downloads

import android.content.Intent
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        TestBackend.server
    }

    @Test
    fun theGalleryCopyIsMadeOnlyWhenAllowed() {
        // Robolectric records each ContentResolver insert, so the MediaStore rows the service adds
        // can be read back by display name.
        val resolver = org.robolectric.Shadows.shadowOf(app.contentResolver)
        start(2006, TestBackend.server.mediaBase + "/e103-720.mp4", "plain.mp4")
        assertTrue(idleUntil(15000) { SeljukDownloadManager.get(2006)?.status == SeljukDownloadManager.Status.COMPLETE })
        // Without allowGallery, no MediaStore row with this name is expected.
        assertTrue(resolver.insertStatements.none { it.contentValues.getAsString(android.provider.MediaStore.Video.Media.DISPLAY_NAME) == "plain.mp4" })
        start(2007, TestBackend.server.mediaBase + "/e103-720.mp4", "gallery.mp4", allowGallery = true)
        assertTrue(idleUntil(15000) { SeljukDownloadManager.get(2007)?.status == SeljukDownloadManager.Status.COMPLETE })
        assertTrue(resolver.insertStatements.any { it.contentValues.getAsString(android.provider.MediaStore.Video.Media.DISPLAY_NAME) == "gallery.mp4" })
    }

    private fun start(id: Int, url: String, filename: String, allowGallery: Boolean = false) {
        // The record exists before the service starts, with an empty path and zero progress, and
        // the service updates it by id.
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(id, "T$id", "", SeljukDownloadManager.Status.DOWNLOADING, 0, 0f, 0f))
        val intent = Intent(app, DownloadService::class.java).setAction(DownloadService.ACTION_START_DOWNLOAD)
            .putExtra("extra_url", url).putExtra("extra_title", "T$id").putExtra("extra_filename", filename).putExtra("extra_notif_id", id)
            .putExtra("extra_allow_gallery_download", allowGallery)
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would
        // after create().
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun downloadsOverHttpsResumingAPartialFileWithRange() {
        val url = TestBackend.server.mediaBase + "/e101-720.mp4"
        // A partial file from an earlier run holds the first 1000 bytes.
        val part = File(File(app.filesDir, "secure_download_parts").apply { mkdirs() }, "ep1.mp4.part")
        // The 1000 bytes written are exactly what the server sends for those positions, so
        // resuming from byte 1000 must produce a file equal to the full media.
        part.writeBytes(ByteArray(1000) { com.evlatra.stubs.backend.BackendStandIn.Media.mediaByte("e101-720.mp4", it.toLong(), 262144) })
        start(2001, url, "ep1.mp4")
        assertTrue(idleUntil(15000) { SeljukDownloadManager.get(2001)?.status == SeljukDownloadManager.Status.COMPLETE })
        val done = File(SeljukDownloadManager.get(2001)!!.filePath)
        // The finished file is named from the download id, not the requested filename, and lives
        // outside the parts folder.
        assertEquals(File(File(app.filesDir, "secure_offline_media"), "offline_2001.spv"), done)
        val bytes = done.readBytes()
        assertEquals(262144, bytes.size)
        // Size and every byte must match the full media, and the part file must be gone once the
        // download completes.
        assertTrue(bytes.withIndex().all { (i, b) -> b == com.evlatra.stubs.backend.BackendStandIn.Media.mediaByte("e101-720.mp4", i.toLong(), 262144) })
        assertFalse(part.exists())
    }

    @Test
    fun pauseThenResumeFinishesFromThePartialFile() {
        val prefs = app.getSharedPreferences("download_service_prefs", 0)
        // These are the entries the service reads for id 2004 when resuming.
        prefs.edit().putString("2004_url", TestBackend.server.mediaBase + "/e102-720.mp4").putString("2004_title", "T")
            .putString("2004_file", "p.mp4").putBoolean("2004_allow_gallery", false).commit()
        File(File(app.filesDir, "secure_download_parts").apply { mkdirs() }, "p.mp4.part")
            .writeBytes(ByteArray(5000) { com.evlatra.stubs.backend.BackendStandIn.Media.mediaByte("e102-720.mp4", it.toLong(), 262144) })
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(2004, "T", "", SeljukDownloadManager.Status.DOWNLOADING, 2, 0.25f, 0f))
        fun send(action: String) = Robolectric.buildService(DownloadService::class.java,
            Intent(app, DownloadService::class.java).setAction(action).putExtra("extra_notif_id", 2004)).create().startCommand(0, 1)
        send(DownloadService.ACTION_PAUSE_DOWNLOAD)
        // After pause the status need only differ from DOWNLOADING.
        assertTrue(SeljukDownloadManager.get(2004)!!.status != SeljukDownloadManager.Status.DOWNLOADING)
        // The notification says paused, is no longer ongoing and offers Cancel only.
        assertEquals(listOf("Paused", "2%", "Cancel"), notification(2004, ongoing = false))
        send(DownloadService.ACTION_RESUME_DOWNLOAD)
        // Resume continues from the 5000-byte part file and is expected to end at 262144 bytes.
        assertTrue(idleUntil(15000) { SeljukDownloadManager.get(2004)?.status == SeljukDownloadManager.Status.COMPLETE })
        assertEquals(262144L, File(SeljukDownloadManager.get(2004)!!.filePath).length())
        // The finished notification, posted just after the record turns COMPLETE, offers neither pause nor cancel, and both change nothing.
        assertTrue(idleUntil { runCatching { notification(2004, ongoing = false) }.getOrNull() == listOf("Downloaded", "100%") })
        send(DownloadService.ACTION_PAUSE_DOWNLOAD)
        send(DownloadService.ACTION_CANCEL_DOWNLOAD)
        // Pause and cancel after completion must leave the record COMPLETE, the finished file in
        // place and the notification unchanged.
        assertEquals(SeljukDownloadManager.Status.COMPLETE, SeljukDownloadManager.get(2004)!!.status)
        assertTrue(File(SeljukDownloadManager.get(2004)!!.filePath).exists())
        assertEquals(listOf("Downloaded", "100%"), notification(2004, ongoing = false))
        // An id the service knows nothing of cannot resume.
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(2005, "U", "", SeljukDownloadManager.Status.DOWNLOADING, 0, 0f, 0f))
        // Id 2005 has a record but no download_service_prefs entries, so the resume has no URL and
        // the record turns FAILED.
        Robolectric.buildService(DownloadService::class.java, Intent(app, DownloadService::class.java)
            .setAction(DownloadService.ACTION_RESUME_DOWNLOAD).putExtra("extra_notif_id", 2005)).create().startCommand(0, 1)
        assertEquals(SeljukDownloadManager.Status.FAILED, SeljukDownloadManager.get(2005)!!.status)
    }

    /** The shown notification's subtitle, percent and visible buttons, after checking whether it is ongoing. */
    private fun notification(id: Int, ongoing: Boolean): List<String> {
        // Fails when no notification with this id is posted yet, which is why waiting callers wrap
        // it in runCatching.
        val n = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(id)
        assertEquals(ongoing, n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // The custom content view is applied into a throwaway FrameLayout so that its text views
        // and buttons can be read.
        val v = n.contentView.apply(app, android.widget.FrameLayout(app))
        val buttons = listOf(R.id.btn_notif_pause, R.id.btn_notif_cancel).map { v.findViewById<android.view.View>(it) }
            .filter { it.visibility == android.view.View.VISIBLE }.map { it.contentDescription.toString() }
        return listOf(R.id.notification_subtitle, R.id.notification_percent).map { v.findViewById<android.widget.TextView>(it).text.toString() } + buttons
    }

    @Test
    fun aServerErrorMarksTheDownloadFailed() {
        // The server has no missing.mp4, so its error answer must turn the record FAILED.
        start(2002, TestBackend.server.mediaBase + "/missing.mp4", "missing.mp4")
        assertTrue(idleUntil(10000) { SeljukDownloadManager.get(2002)?.status == SeljukDownloadManager.Status.FAILED })
        // Its notification, posted just after, is no longer ongoing and offers Cancel only.
        assertTrue(idleUntil { runCatching { notification(2002, ongoing = false) }.getOrNull() == listOf("Download failed", "0%", "Cancel") })
    }

    @Test
    fun cancelLeavesNothingBehind() {
        // A part file, prefs entries and a FAILED record are set up for 2003; cancel must remove
        // the part file, the record and the prefs entries alike.
        val part = File(File(app.filesDir, "secure_download_parts").apply { mkdirs() }, "c.mp4.part").apply { writeBytes(ByteArray(10)) }
        app.getSharedPreferences("download_service_prefs", 0).edit().putString("2003_file", "c.mp4").putString("2003_url", "https://127.0.0.1:1/x.mp4").commit()
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(2003, "T", "", SeljukDownloadManager.Status.FAILED, 10, 1f, 0.1f))
        val intent = Intent(app, DownloadService::class.java).setAction(DownloadService.ACTION_CANCEL_DOWNLOAD).putExtra("extra_notif_id", 2003)
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        assertFalse(part.exists())
        assertNull(SeljukDownloadManager.get(2003))
        assertNull(app.getSharedPreferences("download_service_prefs", 0).getString("2003_url", null))
    }
}
