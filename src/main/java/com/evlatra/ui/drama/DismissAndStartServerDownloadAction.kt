/*
 * Closes the bottom sheet, then starts downloading the episode from the chosen server's URL.
 */
package com.evlatra.ui.drama

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissAndStartServerDownloadAction(
    private val sheet: BottomSheetDialog,
    private val activity: DramaDetailActivity,
    private val ep: DramaDetailActivity.EpisodeUi,
    private val server: DramaDetailActivity.EpisodeServerUi
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        // The label joins the server's label and quality with one space; for example, label "HD"
        // and quality "720p" give "HD 720p".
        activity.startDownload(ep, "${server.label} ${server.quality}", server.url)
    }
}
