package com.evlatra.app.notifications

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Polls the backend's notifications on a background thread every few minutes while it runs. */
class NotificationPollService : Service() {
    @Volatile
    private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) {
            running = true
            Thread {
                while (running) {
                    runCatching { NotificationPoller.poll(applicationContext) }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }.apply { isDaemon = true }.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val POLL_INTERVAL_MS = 15 * 60 * 1000L
    }
}
