/*
 * Dismisses the alert dialog, then opens WhatsApp support with the activity's guest-notice number
 * and message. It is used as a no-argument click callback.
 */
package com.evlatra.ui.drama

import androidx.appcompat.app.AlertDialog

private class DismissAndOpenGuestWhatsappAction(
    private val dialog: AlertDialog,
    private val activity: DramaDetailActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.openWhatsappSupport(
            activity.guestNoticeWhatsapp,
            activity.guestNoticeWhatsappMessage
        )
    }
}
