package com.evlatra.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done() holds, polling background work for at most timeoutMs. */
fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}
