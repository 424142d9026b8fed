/*
 * Drives the Downloads tab of MainActivity under Robolectric. Each test seeds
 * SeljukDownloadManager, and for deletion also a preference and a part file. It then builds the
 * activity through tab(), reads rows from downloadsContainer by index, clicks their buttons and
 * checks the started intents, dialogs, files and records. fresh() must run first because the
 * manager's records are reached through the type itself and persist across tests. tab() writes the
 * session before it builds the activity.
 */
package com.evlatra.ui.downloads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.databinding.ActivityMainBinding
import com.evlatra.app.idleUntil
import com.evlatra.app.playerReachesReady
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.main.MainActivity
import com.evlatra.ui.player.PlayerActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadsFragmentTest {
    /**
     * Because this is a getter, it returns the application Robolectric has set up for the running
     * test on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // The value is discarded, so this line runs only for whatever evaluating
        // TestBackend.server does.
        TestBackend.server
        // Clearing every record matters because the tests read row 0 of downloadsContainer and
        // expect it to be the one record that completed() adds.
        SeljukDownloadManager.getAll().forEach { SeljukDownloadManager.removeDownload(it.id) }
    }

    private fun tab(guest: Boolean): Pair<MainActivity, ActivityMainBinding> {
        // The session is written before the activity exists, and the guest test depends on the
        // cleared session to get the sign-in dialog instead of the player.
        if (guest) SessionManager(app).clear() else SessionManager(app).saveUser("u1", "Aylin", "aylin@example.org", "t", "free")
        // The openDownloads extra is what puts the pager on the Downloads page, which
        // theEmptyStateLeadsHome checks as page index 3.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("openDownloads", true)).setup().get()
        // Binding the first child of the content view gives the tests access to viewPager.
        val binding = ActivityMainBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        // The downloads page view is not there straight after setup, so the main looper is idled
        // until the container exists; the result of idleUntil is not asserted here.
        idleUntil { activity.findViewById<View>(R.id.downloadsContainer) != null }
        return activity to binding
    }

    private fun completed(): File {
        // The file name carries the same id, 3001, as the record added below.
        val file = File(File(app.filesDir, "secure_offline_media").apply { mkdirs() }, "offline_3001.spv")
            .apply { writeBytes(ByteArray(1024 * 1024) { com.evlatra.stubs.backend.BackendStandIn.Media.mediaByte("e101-720.mp4", it.toLong(), 1024 * 1024) }) }
        // The record is added as DOWNLOADING and then completed through markComplete with the
        // file's absolute path. Its 1024 × 1024 = 1,048,576 bytes are what the row reports as 1.0
        // / 1.0 MB.
        SeljukDownloadManager.addOrUpdateDownload(SeljukDownloadManager.DownloadItem(3001, "Sultan - The Oath (720p)", "", SeljukDownloadManager.Status.DOWNLOADING, 50, 1f, 0.5f))
        SeljukDownloadManager.markComplete(3001, file.absolutePath)
        return file
    }

    @Test
    fun aFinishedDownloadIsListedAndPlaysOffline() {
        val file = completed()
        val (activity, _) = tab(guest = false)
        val row = activity.findViewById<LinearLayout>(R.id.downloadsContainer).getChildAt(0)
        assertEquals("Downloaded", row.findViewById<TextView>(R.id.tvDownloadStatus).text.toString())
        assertEquals("1.0 / 1.0 MB", row.findViewById<TextView>(R.id.tvDownloadSize).text.toString())
        row.findViewById<View>(R.id.btnPlayDownload).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each started activity
        // can be read only once.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getBooleanExtra("isDownloadedFile", false))
        // The play intent carries the path that markComplete stored, so it ends with
        // offline_3001.spv.
        assertTrue(play.getStringExtra("videoUrl")!!.endsWith(file.name))
        assertTrue(playerReachesReady(play))
    }

    @Test
    fun aGuestIsAskedToSignInBeforePlaying() {
        completed()
        val (activity, _) = tab(guest = true)
        activity.findViewById<LinearLayout>(R.id.downloadsContainer).getChildAt(0).findViewById<View>(R.id.btnPlayDownload).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is idled so that work posted by the dialog button runs before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.evlatra.ui.auth.LoginActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteRemovesTheFileAndTheRecord() {
        val file = completed()
        // The preference maps record 3001 to the name ep.mp4. Deletion has to follow it to
        // ep.mp4.part in secure_download_parts, which the part assertion checks.
        app.getSharedPreferences("download_service_prefs", 0).edit().putString("3001_file", "ep.mp4").commit()
        val part = File(File(app.filesDir, "secure_download_parts").apply { mkdirs() }, "ep.mp4.part").apply { writeBytes(ByteArray(3)) }
        val (activity, _) = tab(guest = false)
        activity.findViewById<LinearLayout>(R.id.downloadsContainer).getChildAt(0).findViewById<View>(R.id.btnDeleteDownload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertFalse(part.exists())
        assertNull(SeljukDownloadManager.get(3001))
        assertNull(app.getSharedPreferences("download_service_prefs", 0).getString("3001_file", null))
    }

    @Test
    fun theEmptyStateLeadsHome() {
        val (activity, binding) = tab(guest = false)
        // With no records, the page opens on index 3 and shows emptyState; the explore button
        // moves the pager back to index 0.
        assertEquals(3, binding.viewPager.currentItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyState).visibility)
        activity.findViewById<View>(R.id.btnExploreDownloads).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, binding.viewPager.currentItem)
    }
}
