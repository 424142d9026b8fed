/*
 * Closes the bottom sheet, then opens the player for episode ep at position epIndex from
 * server.url. The steps match DismissAndOpenPlayerAction, wired from the server picker.
 */
package com.evlatra.ui.drama

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissAndOpenPlayerFromServerAction(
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
