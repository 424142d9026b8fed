package com.evlatra.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until done() holds, polling background work for at most timeoutMs. */
fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
    // The deadline uses wall-clock time because the network work runs on other threads, not on the
    // paused main looper.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to post their results between idles.
        Thread.sleep(20)
    }
    // One last idle runs whatever the finished work posted, so the final done() sees its effect.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** Signs the stand-in's first user in through the backend's `login`, as LoginActivity saves it. */
fun signIn() {
    // The response's data object carries the uid, name, email, token and plan that saveUser
    // stores.
    val u = runBlocking { ApiClient.post("login", mapOf("email" to "aylin@example.org", "password" to "secret1")) }.getJSONObject("data")
    SessionManager(RuntimeEnvironment.getApplication())
        .saveUser(u.getString("uid"), u.getString("name"), u.getString("email"), u.getString("token"), u.getString("plan"))
}

/** The first view under root that is a TextView showing text. */
fun findText(root: View, text: String): View? {
    if (root is TextView && root.text.toString() == text) return root
    // The search is depth-first with children in order, so the first match in layout order wins.
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

/** The first EditText under root. */
fun findEdit(root: View): EditText? {
    if (root is EditText) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findEdit(root.getChildAt(i))?.let { return it }
    return null
}

/**
 * Opens PlayerActivity with the intent another screen started and waits until its player is READY
 * with no error, after the seek to soughtMs when one is given.
 */
fun playerReachesReady(intent: Intent, soughtMs: Long? = null): Boolean {
    // onCreate builds and prepares the player; the listener is in place before the events arrive.
    val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
    // A missing player counts as not ready.
    val player = controller.get().findViewById<PlayerView>(R.id.playerView).player ?: return false
    var ready = false
    var sought: Long? = null
    player.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) ready = true }
        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) sought = new.positionMs
        }
    })
    // The rest of the lifecycle runs only after the listener is attached, so no state change is
    // missed.
    controller.start().postCreate(null).resume().visible()
    // The seek must land on exactly soughtMs, and reaching READY is not enough if the player also
    // holds an error.
    return idleUntil(15000) { ready && (soughtMs == null || sought == soughtMs) } && player.playerError == null
}
