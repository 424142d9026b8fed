/*
 * Keeps a process-wide list of download records keyed by id, saves it as a JSON array in shared
 * preferences after each change, and calls registered listeners. init must run first: it stores
 * the application context, loads the saved records, then drops completed records whose files are
 * gone. Until then, nothing is saved. Mutators take the object's lock, replace the matching record
 * with a modified copy, save, then notify while still holding the lock. A paused state is never
 * kept, because markPaused and loading both turn it into FAILED.
 */
package com.evlatra.ui.downloads

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object SeljukDownloadManager {

    /**
     * Stays null until init. saveToPrefs and loadFromPrefs return early while it is null.
     */
    private var appContext: Context? = null

    enum class Status {
        DOWNLOADING,
        PAUSED,
        COMPLETE,
        FAILED
    }

    /**
     * updateProgress and loading clamp progress to 0..100. addOrUpdateDownload stores the item
     * exactly as given.
     */
    data class DownloadItem(
        val id: Int,
        val title: String,
        val filePath: String,
        val status: Status,
        val progress: Int,
        val totalMB: Float,
        val downloadedMB: Float
    )

    /**
     * Guarded by the object's lock. Insertion order is kept, and records are saved in that order.
     */
    private val downloads = mutableListOf<DownloadItem>()
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * Loading comes before the cleanup so the cleanup sees the saved records. A second call
     * reloads and replaces the in-memory list when saved JSON exists.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        loadFromPrefs()
        removeDownloadsByMissingFiles()
    }

    fun addOrUpdateDownload(item: DownloadItem) {
        synchronized(this) {
            // An existing id is replaced in place and keeps its position in the list. An unknown
            // id is appended.
            val index = downloads.indexOfFirst { it.id == item.id }

            if (index != -1) {
                downloads[index] = item
            } else {
                downloads.add(item)
            }

            saveToPrefs()
            notifyListeners()
        }
    }

    fun addDownload(item: DownloadItem) {
        addOrUpdateDownload(item)
    }

    fun updateProgress(
        id: Int,
        progress: Int,
        downloadedMB: Float,
        totalMB: Float
    ) {
        synchronized(this) {
            val index = downloads.indexOfFirst { it.id == id }
            // An unknown id is ignored, with no save and no notification.
            if (index == -1) return

            val old = downloads[index]

            // The status is forced to DOWNLOADING, so a progress update brings a FAILED record
            // back. For example, progress 150 becomes 100 and totalMB -1 becomes 0.
            downloads[index] = old.copy(
                status = Status.DOWNLOADING,
                progress = progress.coerceIn(0, 100),
                totalMB = totalMB.coerceAtLeast(0f),
                downloadedMB = downloadedMB.coerceAtLeast(0f)
            )

            saveToPrefs()
            notifyListeners()
        }
    }

    fun markPaused(id: Int) {
        // Paused downloads are treated as failed.
        markFailed(id)
    }

    fun markComplete(id: Int, filePath: String) {
        synchronized(this) {
            val index = downloads.indexOfFirst { it.id == id }
            if (index == -1) return

            val old = downloads[index]
            // The size falls back to what was downloaded. With totalMB 0 and downloadedMB 42.5,
            // both end as 42.5. If both are 0, they stay 0.
            val finalTotal = when {
                old.totalMB > 0f -> old.totalMB
                old.downloadedMB > 0f -> old.downloadedMB
                else -> 0f
            }

            downloads[index] = old.copy(
                filePath = filePath,
                status = Status.COMPLETE,
                progress = 100,
                totalMB = finalTotal,
                downloadedMB = if (finalTotal > 0f) finalTotal else old.downloadedMB
            )

            saveToPrefs()
            notifyListeners()
        }
    }

    fun markFailed(id: Int) {
        synchronized(this) {
            val index = downloads.indexOfFirst { it.id == id }
            if (index == -1) return

            downloads[index] = downloads[index].copy(
                status = Status.FAILED
            )

            saveToPrefs()
            notifyListeners()
        }
    }

    fun removeDownload(id: Int) {
        synchronized(this) {
            val removed = downloads.removeAll { it.id == id }

            if (removed) {
                saveToPrefs()
                notifyListeners()
            }
        }
    }

    fun removeDownloadsByMissingFiles() {
        synchronized(this) {
            val context = appContext

            // Only COMPLETE records are checked. Records in any other status are kept even when
            // their path is blank or missing.
            val changed = downloads.removeAll { item ->
                item.status == Status.COMPLETE &&
                    (item.filePath.isBlank() || !fileExists(context, item.filePath))
            }

            if (changed) {
                saveToPrefs()
                notifyListeners()
            }
        }
    }

    fun get(id: Int): DownloadItem? {
        synchronized(this) {
            return downloads.firstOrNull { it.id == id }
        }
    }

    fun getAll(): List<DownloadItem> {
        synchronized(this) {
            return downloads.toList()
        }
    }

    fun getCompletedDownloads(): List<DownloadItem> {
        synchronized(this) {
            // The file is checked again on every call, so content URIs are opened each time.
            return downloads.filter {
                it.status == Status.COMPLETE &&
                    it.filePath.isNotBlank() &&
                    fileExists(appContext, it.filePath)
            }
        }
    }

    fun canPlayOffline(id: Int): Boolean {
        synchronized(this) {
            val item = downloads.firstOrNull { it.id == id }
            return item != null &&
                item.status == Status.COMPLETE &&
                fileExists(appContext, item.filePath)
        }
    }

    private fun fileExists(ctx: Context?, path: String): Boolean {
        if (path.isBlank()) return false

        return if (path.startsWith("content://")) {
            try {
                ctx?.contentResolver?.openFileDescriptor(Uri.parse(path), "r")?.close()
                true
            } catch (e: Exception) {
                false
            }
        } else {
            File(path).exists()
        }
    }

    fun addListener(listener: () -> Unit) {
        synchronized(this) {
            // Registering the same listener twice has no effect.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners() {
        // A snapshot is iterated so a listener can add or remove listeners while being called.
        // Callbacks run on the caller's thread.
        listeners.toList().forEach { it.invoke() }
    }

    private fun saveToPrefs() {
        val ctx = appContext ?: return

        val prefs = ctx.getSharedPreferences("seljuk_downloads", Context.MODE_PRIVATE)
        val arr = JSONArray()

        downloads.forEach { dl ->
            arr.put(
                JSONObject().apply {
                    put("id", dl.id)
                    put("title", dl.title)
                    put("filePath", dl.filePath)
                    put("status", dl.status.name)
                    put("progress", dl.progress)
                    put("totalMB", dl.totalMB)
                    put("downloadedMB", dl.downloadedMB)
                }
            )
        }

        // The whole list is rewritten on each change, and apply commits the write asynchronously.
        prefs.edit().putString("downloads_json", arr.toString()).apply()
    }

    private fun loadFromPrefs() {
        val ctx = appContext ?: return

        val prefs = ctx.getSharedPreferences("seljuk_downloads", Context.MODE_PRIVATE)
        val json = prefs.getString("downloads_json", null) ?: return

        try {
            val arr = JSONArray(json)
            // The in-memory list is cleared only after the top-level array has parsed.
            downloads.clear()

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)

                val item = DownloadItem(
                    id = obj.optInt("id", -1),
                    title = obj.optString("title", ""),
                    filePath = obj.optString("filePath", ""),
                    status = runCatching {
                        // A missing or unknown status name becomes FAILED. A saved PAUSED status
                        // also becomes FAILED.
                        Status.valueOf(obj.optString("status", Status.FAILED.name))
                    }.getOrDefault(Status.FAILED).let { loadedStatus ->
                        if (loadedStatus == Status.PAUSED) Status.FAILED else loadedStatus
                    },
                    progress = obj.optInt("progress", 0).coerceIn(0, 100),
                    totalMB = obj.optDouble("totalMB", 0.0).toFloat(),
                    downloadedMB = obj.optDouble("downloadedMB", 0.0).toFloat()
                )

                // Records without an id or with a blank title are dropped.
                if (item.id != -1 && item.title.isNotBlank()) {
                    downloads.add(item)
                }
            }
        } catch (e: Exception) {
            // Any parse error discards every record, including those already read.
            downloads.clear()
        }
    }
}
