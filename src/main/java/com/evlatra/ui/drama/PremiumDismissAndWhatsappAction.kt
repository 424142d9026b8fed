/*
 * Dismisses the alert dialog, then opens WhatsApp support with the activity's premium-notice
 * number and message. It is used as a no-argument click callback.
 */
package com.evlatra.ui.drama

import androidx.appcompat.app.AlertDialog

private class PremiumDismissAndWhatsappAction(
    private val dialog: AlertDialog,
    private val activity: DramaDetailActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.openWhatsappSupport(
            activity.premiumNoticeWhatsapp,
            activity.premiumNoticeWhatsappMessage
        )
    }
}
