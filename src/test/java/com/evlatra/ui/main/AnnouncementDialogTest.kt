/*
 * Checks under Robolectric how AnnouncementDialog lays out its newInstance arguments and how it
 * reacts to clicks. Each test builds the dialog and hosts it in a plain AppCompatActivity through
 * show. It then reads the views through DialogAnnouncementBinding. The third argument is the close
 * label, the fifth is the link URL and the last is a flag that must be true, together with a
 * non-blank URL, for the link button to show.
 */
package com.evlatra.ui.main

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evlatra.app.databinding.DialogAnnouncementBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AnnouncementDialogTest {

    /**
     * Builds, starts and resumes a bare host and shows the dialog under its TAG. It drains the
     * main looper so the fragment transaction commits and requireView() returns the inflated
     * layout. The host is returned too, so tests can read the activities it started and its
     * fragment manager.
     */
    private fun show(dialog: AnnouncementDialog): Pair<AppCompatActivity, DialogAnnouncementBinding> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        dialog.show(host.supportFragmentManager, AnnouncementDialog.TAG)
        ShadowLooper.idleMainLooper()
        return host to DialogAnnouncementBinding.bind(dialog.requireView())
    }

    @Test
    fun showsTitleMessageAndTheLinkButton() {
        val dialog = AnnouncementDialog.newInstance("Hello", "News", "", "JOIN", "https://example.org/join", true)
        val (host, b) = show(dialog)
        assertEquals("Hello", b.tvTitle.text.toString())
        assertEquals("News", b.tvMessage.text.toString())
        // An empty close label falls back to the text CLOSE.
        assertEquals("CLOSE", b.btnClose.text.toString())
        assertEquals(View.VISIBLE, b.btnWhatsapp.visibility)
        b.btnWhatsapp.performClick()
        // The link button starts an ACTION_VIEW intent carrying the URL as its data.
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/join", opened.dataString)
        b.btnClose.performClick()
        // Dismissal takes effect on a later looper turn, so the fragment is gone from the manager
        // only after idling.
        ShadowLooper.idleMainLooper()
        assertNull(host.supportFragmentManager.findFragmentByTag(AnnouncementDialog.TAG))
    }

    @Test
    fun blankPartsHideAndTheLinkNeedsBothFlagAndLink() {
        // Blank title and message are hidden with GONE, not shown empty. A false flag hides the
        // link button even though a URL is set.
        val (_, b) = show(AnnouncementDialog.newInstance("", "", "OK", "JOIN", "https://example.org", false))
        assertEquals(View.GONE, b.tvTitle.visibility)
        assertEquals(View.GONE, b.tvMessage.visibility)
        assertEquals("OK", b.btnClose.text.toString())
        assertEquals(View.GONE, b.btnWhatsapp.visibility)
        // The reverse case: the flag is on but the link is blank, so the button still stays
        // hidden.
        val (_, noLink) = show(AnnouncementDialog.newInstance("T", "M", "", "", "", true))
        assertEquals(View.GONE, noLink.btnWhatsapp.visibility)
    }
}
