/*
 * Orders servers by name alone, so servers with equal names compare as 0.
 * ServerLabelThenComparator can then break those ties by label.
 */
package com.evlatra.ui.drama

internal class ServerNameComparator : Comparator<DramaDetailActivity.EpisodeServerUi> {
    override fun compare(a: DramaDetailActivity.EpisodeServerUi, b: DramaDetailActivity.EpisodeServerUi): Int {
        return compareValues(a.name, b.name)
    }
}
