/*
 * Dismisses the alert dialog, then starts LoginActivity from the drama detail activity. It is used
 * as a no-argument click callback.
 */
package com.evlatra.ui.drama

import android.content.Intent

import androidx.appcompat.app.AlertDialog

import com.evlatra.ui.auth.LoginActivity

private class DismissAndOpenLoginAction(
    private val dialog: AlertDialog,
    private val activity: DramaDetailActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
