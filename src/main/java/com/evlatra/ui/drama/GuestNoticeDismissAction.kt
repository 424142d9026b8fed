/*
 * A no-argument callback that only dismisses the given alert dialog.
 */
package com.evlatra.ui.drama

import androidx.appcompat.app.AlertDialog

private class GuestNoticeDismissAction(
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
