/*
 * Orders episodes by ascending number, comparing the values with compareValues.
 */
package com.evlatra.ui.drama

import com.evlatra.ui.drama.DramaDetailActivity.EpisodeUi

internal class EpisodeNumberComparator : Comparator<EpisodeUi> {
        override fun compare(a: EpisodeUi, b: EpisodeUi) = compareValues(a.number, b.number)
    }
