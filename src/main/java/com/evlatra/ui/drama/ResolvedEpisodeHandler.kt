/*
 * Chooses how to play a resolved episode. Servers with blank URLs are dropped first, and the count
 * that remains picks the action.
 */
package com.evlatra.ui.drama

import android.widget.Toast

internal class ResolvedEpisodeHandler(
    private val activity: DramaDetailActivity,
    private val epIndex: Int
) : (DramaDetailActivity.EpisodeUi) -> Unit {
    override fun invoke(resolvedEp: DramaDetailActivity.EpisodeUi) {
        val servers = resolvedEp.playServers.filter { it.url.isNotBlank() }
        // With zero servers it shows a toast, with exactly one it plays directly, and with two or
        // more it shows a server picker.
        if (servers.isEmpty()) {
            Toast.makeText(activity, "No video servers available.", Toast.LENGTH_SHORT).show()
        } else if (servers.size == 1) {
            activity.openPlayer(resolvedEp, epIndex, servers.first().url)
        } else {
            activity.showMultipleServerSheet(resolvedEp, epIndex, servers)
        }
    }
}
