/*
 * Closes the bottom sheet, then passes the episode and the download option's label and URL to the
 * activity's startDownload. It is a no-argument callback.
 */
package com.evlatra.ui.drama

import com.google.android.material.bottomsheet.BottomSheetDialog

private class DismissAndStartDownloadAction(
    private val sheet: BottomSheetDialog,
    private val activity: DramaDetailActivity,
    private val ep: DramaDetailActivity.EpisodeUi,
    private val dl: DramaDetailActivity.EpisodeDownloadUi
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        activity.startDownload(ep, dl.label, dl.url)
    }
}
