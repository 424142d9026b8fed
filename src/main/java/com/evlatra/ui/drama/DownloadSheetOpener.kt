/*
 * Wraps the activity as a function that opens its download sheet for the given episode.
 */
package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi

internal class DownloadSheetOpener(
        private val activity: DramaDetailActivity
    ) : (EpisodeUi) -> Unit {
        override fun invoke(resolved: EpisodeUi) {
            activity.showDownloadSheet(resolved)
        }
    }
