/*
 * Drives LoginActivity through its fields and buttons, then checks the saved session and the
 * intent started for MainActivity. Each test first makes sure the backend is running and clears
 * any saved session, so no user stays signed in from an earlier test. login() fills both fields
 * and clicks sign-in. Its result arrives after the backend answers, so the outcome is awaited with
 * idleUntil.
 */
package com.evlatra.ui.auth

import android.widget.Button
import com.evlatra.app.R
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.main.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * A new SessionManager is made on each read, so every assertion sees what is stored for the
     * app, not state held by one instance.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun fresh() {
        TestBackend.server
        session.clear()
    }

    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.etEmail).setText(email)
        activity.findViewById<TextInputEditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun signInSavesTheSessionAndOpensMain() {
        val activity = login("aylin@example.org", "secret1")
        // MainActivity is started only after the backend answers, so the test waits for the
        // started intent before reading it.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The default true makes this assertion fail when the extra is missing, not only when it
        // is true.
        assertFalse(next.getBooleanExtra("is_guest", true))
        assertTrue(session.isLoggedIn())
        assertEquals("free", session.plan)
        // A new SessionManager (as after a restart) reads the same session; clear() ends it.
        assertEquals("u1", SessionManager(RuntimeEnvironment.getApplication()).uid)
        session.clear()
        assertTrue(session.isGuest())
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun wrongPasswordShowsTheMessageAndEmptyFieldsAreMarked() {
        login("aylin@example.org", "nope")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Wrong email or password" })
        assertFalse(session.isLoggedIn())
        // Empty fields are expected to mark both input layouts with an error without a backend
        // call.
        val empty = login("", "")
        assertNotNull(empty.findViewById<TextInputLayout>(R.id.tilEmail).error)
        assertNotNull(empty.findViewById<TextInputLayout>(R.id.tilPassword).error)
    }

    @Test
    fun guestModeOpensMainAsGuest() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnGuestMode).performClick()
        // Guest mode needs no backend answer, so the next intent is read at once with no wait.
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(next.getBooleanExtra("is_guest", false))
        assertTrue(session.isGuest())
    }
}
