/*
 * Shows the user's downloads as a list rebuilt from SeljukDownloadManager records, one inflated
 * row per record with title, status, size, progress and cancel, delete and play actions. The list
 * is rebuilt when the view is created, on resume, whenever the manager calls the registered
 * listener, and once a second by a main-thread poll that also animates the "Downloading" dots.
 * When the screen is shown, DownloadService is asked to resume each record still marked
 * DOWNLOADING. Delete tells the service to cancel and then removes every stored trace of the
 * download. The binding exists only between onCreateView and onDestroyView, so most callbacks
 * check isAdded and _binding first.
 */
package com.evlatra.ui.downloads

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.evlatra.app.R
import com.evlatra.app.databinding.FragmentDownloadsBinding
import com.evlatra.ui.auth.LoginActivity
import com.evlatra.ui.main.MainActivity
import com.evlatra.ui.player.PlayerActivity
import java.io.File

class DownloadsFragment : Fragment() {

    private var _binding: FragmentDownloadsBinding? = null
    /**
     * Throws if read after onDestroyView has nulled _binding, which is why callers test _binding
     * directly before touching views.
     */
    private val binding get() = _binding!!
    /**
     * Bound to the main looper, so the poll and every rebuild it triggers run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pollRunnable: Runnable? = null
    /**
     * Cycles 0 to 3 and is advanced only by the poll; animatedDownloadingText maps it to zero to
     * three dots.
     */
    private var loadingDots = 0

    /**
     * Kept as one lambda instance so the same reference can be passed to addListener and later to
     * removeListener. The block is posted to the UI thread, and the check repeats there because
     * the view may be destroyed before the posted block runs.
     */
    private val refreshListener: () -> Unit = {
        activity?.runOnUiThread {
            if (isAdded && _binding != null) {
                loadDownloads()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDownloadsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SeljukDownloadManager.addListener(refreshListener)

        binding.btnExploreDownloads.setOnClickListener {
            (activity as? MainActivity)?.openHomeFromDownloads()
        }

        // Resume requests go out before the first load so the list reflects the state the manager
        // reports after the requests were sent.
        continueActiveDownloadsIfNeeded()
        loadDownloads()
        // Polling starts here, stops in onPause and starts again in onResume.
        startPolling()
    }

    /**
     * On first display both onViewCreated and onResume run, so the list loads twice, resume
     * intents are sent twice, and startPolling is called twice; startPolling cancels the earlier
     * chain, so only one poll remains.
     */
    override fun onResume() {
        super.onResume()
        continueActiveDownloadsIfNeeded()
        loadDownloads()
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    /**
     * The listener and the poll are removed before _binding is nulled, so no pending callback can
     * reach the view through the binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        SeljukDownloadManager.removeListener(refreshListener)
        stopPolling()
        _binding = null
    }

    private fun startPolling() {
        // Cancelling first keeps at most one self-reposting chain on the handler; without it each
        // call would add another one-second loop.
        stopPolling()
        pollRunnable = object : Runnable {
            override fun run() {
                // Returning here without re-posting ends the chain for good.
                if (!isAdded || _binding == null) return
                // Wraps around, for example 3 becomes (3 + 1) % 4 = 0.
                loadingDots = (loadingDots + 1) % 4
                loadDownloads()
                handler.postDelayed(this, 1000L)
            }
        }
        // post rather than postDelayed makes the first tick immediate, so the dots advance
        // straight after the load in onViewCreated or onResume.
        handler.post(pollRunnable!!)
    }

    private fun stopPolling() {
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun continueActiveDownloadsIfNeeded() {
        if (!isAdded || _binding == null) return
        val active = SeljukDownloadManager.getAll()
        for (dl in active) {
            // Only records in DOWNLOADING get a resume intent; paused, complete and failed records
            // are left alone.
            if (dl.status == SeljukDownloadManager.Status.DOWNLOADING) {
                val intent = Intent(requireContext(), DownloadService::class.java).apply {
                    action = "ACTION_RESUME_DOWNLOAD"
                    putExtra("extra_notif_id", dl.id)
                }
                try {
                    // From Android O onward, a service started while the app may be in the
                    // background must be started as a foreground service, so
                    // startForegroundService is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requireContext().startForegroundService(intent)
                    } else {
                        requireContext().startService(intent)
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private fun animatedDownloadingText(): String {
        val dots = when (loadingDots) {
            0 -> ""
            1 -> "."
            2 -> ".."
            else -> "..."
        }
        return "Downloading$dots"
    }

    private fun loadDownloads() {
        // Asking the manager to drop missing-file records first means a file deleted outside the
        // app disappears from the list on the next refresh.
        if (!isAdded || _binding == null) return

        // Remove downloads whose files no longer exist before showing the list.
        SeljukDownloadManager.removeDownloadsByMissingFiles()

        val container = binding.downloadsContainer
        val emptyState = binding.emptyState
        val scrollView = binding.downloadsScrollView
        // Every refresh discards and re-inflates all rows, reattaching click listeners each time,
        // so no row view outlives a single second of polling.
        container.removeAllViews()

        val allDownloads = SeljukDownloadManager.getAll()

        // With no records, the empty state replaces the scroll view and no rows are built.
        if (allDownloads.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            scrollView.visibility = View.GONE
            return
        }

        emptyState.visibility = View.GONE
        scrollView.visibility = View.VISIBLE

        for (dl in allDownloads) {
            val item = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_download, container, false)

            val title = item.findViewById<TextView>(R.id.tvDownloadTitle)
            val status = item.findViewById<TextView>(R.id.tvDownloadStatus)
            val size = item.findViewById<TextView>(R.id.tvDownloadSize)
            val delete = item.findViewById<ImageView>(R.id.btnDeleteDownload)
            val cancel = item.findViewById<ImageView>(R.id.btnCancelDownload)
            val play = item.findViewById<FrameLayout>(R.id.btnPlayDownload)
            val progressBar = item.findViewById<ProgressBar>(R.id.progressBarDownload)
            val progressPercent = item.findViewById<TextView>(R.id.tvProgressPercent)

            title.text = dl.title
            // The when covers all four statuses, so adding a status to the manager forces this
            // mapping to be updated.
            status.text = when (dl.status) {
                SeljukDownloadManager.Status.DOWNLOADING -> animatedDownloadingText()
                SeljukDownloadManager.Status.PAUSED -> "Stopped"
                SeljukDownloadManager.Status.COMPLETE -> "Downloaded"
                SeljukDownloadManager.Status.FAILED -> "Failed"
            }

            // For example, COMPLETE with totalMB 111.2 shows "111.2 / 111.2 MB" whatever
            // downloadedMB holds; 40.5 of 111.2 shows "40.5 / 111.2 MB"; an unknown total with
            // 40.5 shows "40.5 MB"; zero for both shows "Preparing...". format uses the default
            // locale, so the decimal separator can be a comma.
            size.text = when {
                dl.status == SeljukDownloadManager.Status.COMPLETE && dl.totalMB > 0f -> {
                    // Completed videos should be displayed as the saved file size, for example 111.2 / 111.2 MB.
                    "%.1f / %.1f MB".format(dl.totalMB, dl.totalMB)
                }
                dl.totalMB > 0f -> "%.1f / %.1f MB".format(dl.downloadedMB, dl.totalMB)
                dl.downloadedMB > 0f -> "%.1f MB".format(dl.downloadedMB)
                else -> "Preparing..."
            }

            when (dl.status) {
                SeljukDownloadManager.Status.DOWNLOADING -> {
                    progressBar.visibility = View.VISIBLE
                    progressPercent.visibility = View.VISIBLE
                    cancel.visibility = View.VISIBLE
                    progressBar.max = 100
                    // Clamped so out-of-range values still draw sensibly, for example 105 shows as
                    // 100% and -3 as 0%.
                    val newProgress = dl.progress.coerceIn(0, 100)
                    progressBar.progress = newProgress
                    progressPercent.text = "$newProgress%"
                }
                // Non-active rows hide progress and cancel; the delete button is never hidden by
                // this block.
                SeljukDownloadManager.Status.PAUSED,
                SeljukDownloadManager.Status.COMPLETE,
                SeljukDownloadManager.Status.FAILED -> {
                    progressBar.visibility = View.GONE
                    progressPercent.visibility = View.GONE
                    cancel.visibility = View.GONE
                }
            }

            // Cancel the active download
            cancel.setOnClickListener {
                // Guards against a click delivered after the fragment has been detached, when
                // requireContext would throw.
                if (!isAdded) return@setOnClickListener
                AlertDialog.Builder(requireContext())
                    .setTitle("Cancel Download")
                    .setMessage("Are you sure you want to cancel this download?")
                    .setPositiveButton("Yes") { _, _ ->
                        cancelDownload(dl.id)
                    }
                    .setNegativeButton("No", null)
                    .show()
            }

            // Delete the downloaded/stopped/failed record
            delete.setOnClickListener {
                if (!isAdded) return@setOnClickListener
                AlertDialog.Builder(requireContext())
                    .setTitle("Delete Download")
                    .setMessage("This will permanently delete the downloaded episode and free its storage space.")
                    .setPositiveButton("DELETE") { _, _ ->
                        deleteDownloadCompletely(dl)
                    }
                    .setNegativeButton("CLOSE", null)
                    .show()
            }

            // Play offline video after login
            play.setOnClickListener {
                // Guest status is read at click time, so a login finished elsewhere takes effect
                // on the next tap.
                if (MainActivity.IS_GUEST) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Login Required")
                        .setMessage("Please login to watch downloaded videos.")
                        .setPositiveButton("Login") { _, _ ->
                            startActivity(Intent(requireContext(), LoginActivity::class.java))
                        }
                        .setNegativeButton("Back", null)
                        .show()
                } else {
                    // Null means the path is blank, the content URI cannot be opened, or the plain
                    // file is gone.
                    val playableUri = buildPlayableUri(dl.filePath)

                    if (playableUri == null) {
                        // The stale record is dropped and the list rebuilt at once instead of
                        // waiting for the next poll tick.
                        SeljukDownloadManager.removeDownload(dl.id)
                        loadDownloads()
                        Toast.makeText(
                            requireContext(),
                            "Downloaded file was removed from storage.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }

                    // The same title is sent under two keys, and the URI travels as a string.
                    val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
                        putExtra("videoUrl", playableUri.toString())
                        putExtra("isDownloadedFile", true)
                        putExtra("episodeTitle", dl.title)
                        putExtra("title", dl.title)
                    }
                    startActivity(intent)
                }
            }

            container.addView(item)
        }
    }

    private fun buildPlayableUri(ref: String): Uri? {
        if (ref.isBlank()) return null
        // Two kinds of reference are handled: content URIs from a content provider, and plain
        // file-system paths.
        return if (ref.startsWith("content://")) {
            try {
                val uri = Uri.parse(ref)
                // Opening and immediately closing a read descriptor checks that the provider can
                // still serve the item; any failure, such as a missing row or revoked permission,
                // yields null.
                requireContext().contentResolver.openFileDescriptor(uri, "r")?.close()
                uri
            } catch (_: Exception) {
                null
            }
        } else {
            val file = File(ref)
            if (!file.exists()) null else Uri.fromFile(file)
        }
    }

    private fun deleteSavedRef(ref: String) {
        // A blank reference means there is nothing saved to delete.
        if (ref.isBlank()) return
        try {
            if (ref.startsWith("content://")) {
                requireContext().contentResolver.delete(Uri.parse(ref), null, null)
            } else {
                val file = File(ref)
                if (file.exists()) file.delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Full cleanup used by the Downloads list delete button.
     * Removes every local storage location used by this download:
     *  - saved file reference
     *  - secure offline copy
     *  - public gallery copy
     *  - partial download file
     *  - stored download service preferences
     *  - download record
     */
    private fun deleteDownloadCompletely(dl: SeljukDownloadManager.DownloadItem) {
        if (!isAdded) return

        // Read before cleanup because deleteServiceArtifacts removes the "_file" key; read later
        // it would be null and the gallery and part-file deletions would be skipped.
        val serviceFileName = readServiceFilename(dl.id)

        // The service is told to cancel before the files are removed, and any failure to reach it
        // is ignored so file cleanup still proceeds.
        requestServiceCleanup(dl.id)
        deleteSavedRef(dl.filePath)
        deleteKnownSecureCopy(dl.id)
        deleteKnownGalleryCopy(serviceFileName)
        deleteServiceArtifacts(dl.id, serviceFileName)

        // The notification id is the download id, the same value sent to the service as
        // extra_notif_id.
        NotificationManagerCompat.from(requireContext()).cancel(dl.id)
        SeljukDownloadManager.removeDownload(dl.id)
        loadDownloads()

        Toast.makeText(
            requireContext(),
            "Download deleted and storage space freed.",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Keys are the id plus a suffix, for example id 7 reads "7_file"; a missing key or any
     * exception gives null.
     */
    private fun readServiceFilename(downloadId: Int): String? {
        return try {
            requireContext()
                .getSharedPreferences("download_service_prefs", Context.MODE_PRIVATE)
                .getString("${downloadId}_file", null)
        } catch (_: Exception) {
            null
        }
    }

    private fun requestServiceCleanup(downloadId: Int) {
        if (!isAdded) return
        val intent = Intent(requireContext(), DownloadService::class.java).apply {
            action = "ACTION_CANCEL_DOWNLOAD"
            putExtra("extra_notif_id", downloadId)
        }
        try {
            requireContext().startService(intent)
        } catch (_: Exception) {
            // File cleanup below still runs even if the service is not active.
        }
    }

    private fun deleteKnownSecureCopy(downloadId: Int) {
        try {
            // For example, id 7 resolves to filesDir/secure_offline_media/offline_7.spv.
            val secureFile = File(File(requireContext().filesDir, "secure_offline_media"), "offline_$downloadId.spv")
            if (secureFile.exists()) secureFile.delete()
        } catch (_: Exception) {
        }
    }

    private fun deleteKnownGalleryCopy(filename: String?) {
        if (filename.isNullOrBlank() || !isAdded) return

        try {
            // Below Android Q the copy is a plain file under the public Movies directory; from Q
            // onward it is found through MediaStore by display name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                val publicFile = File(File(moviesDir, "Seljuk Play"), filename)
                if (publicFile.exists()) publicFile.delete()
                return
            }

            val selection = MediaStore.Video.Media.DISPLAY_NAME + "=?"
            val selectionArgs = arrayOf(filename)
            val projection = arrayOf(MediaStore.Video.Media._ID)
            // Every video row the query returns with that display name is deleted, not only the
            // first.
            requireContext().contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                while (cursor.moveToNext()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn))
                    // runCatching per row keeps one failed delete from stopping the remaining
                    // rows.
                    runCatching { requireContext().contentResolver.delete(uri, null, null) }
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun deleteServiceArtifacts(downloadId: Int, filename: String?) {
        try {
            if (!filename.isNullOrBlank()) {
                // The partial file is the service filename with ".part" appended, kept under
                // filesDir/secure_download_parts.
                val partFile = File(File(requireContext().filesDir, "secure_download_parts"), "$filename.part")
                if (partFile.exists()) partFile.delete()
            }
            // All five per-download keys go in one editor, and apply() writes them asynchronously.
            requireContext()
                .getSharedPreferences("download_service_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("${downloadId}_url")
                .remove("${downloadId}_title")
                .remove("${downloadId}_file")
                .remove("${downloadId}_paused")
                .remove("${downloadId}_allow_gallery")
                .apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Only the cancel request is sent; the row changes when the manager calls the listener or on
     * the next poll tick.
     */
    private fun cancelDownload(downloadId: Int) {
        if (!isAdded) return
        val cancelIntent = Intent(requireContext(), DownloadService::class.java).apply {
            action = "ACTION_CANCEL_DOWNLOAD"
            putExtra("extra_notif_id", downloadId)
        }

        // Same version split as the resume path, so on O and later the cancel is also delivered as
        // a foreground-service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(cancelIntent)
        } else {
            requireContext().startService(cancelIntent)
        }
    }

    private fun cancelIfActive(dl: SeljukDownloadManager.DownloadItem) {
        if (!isAdded) return
        if (dl.status == SeljukDownloadManager.Status.DOWNLOADING) {
            val cancelIntent = Intent(requireContext(), DownloadService::class.java).apply {
                action = "ACTION_CANCEL_DOWNLOAD"
                putExtra("extra_notif_id", dl.id)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(cancelIntent)
            } else {
                requireContext().startService(cancelIntent)
            }
        }
    }
}
