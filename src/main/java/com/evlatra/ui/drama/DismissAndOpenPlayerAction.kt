/*
 * Closes the bottom sheet, then asks the activity to open the player for episode ep at position
 * epIndex, using the chosen server's URL. It is a no-argument callback.
 */
package com.evlatra.ui.drama

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissAndOpenPlayerAction(
    private val sheet: BottomSheetDialog,
    private val activity: DramaDetailActivity,
    private val ep: DramaDetailActivity.EpisodeUi,
    private val epIndex: Int,
    private val server: DramaDetailActivity.EpisodeServerUi
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        activity.openPlayer(ep, epIndex, server.url)
    }
}
