/*
 * Orders ApiEpisode values by ascending season using compareValues, so equal seasons compare as 0.
 */
package com.evlatra.app.network

class EpisodeSeasonComparator : Comparator<ApiEpisode> {
    override fun compare(a: ApiEpisode, b: ApiEpisode): Int = compareValues(a.season, b.season)
}
