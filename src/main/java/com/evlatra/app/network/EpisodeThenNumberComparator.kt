/*
 * Adds a tie-breaker: episodes that the wrapped comparator ranks equal are then ordered by
 * ascending number.
 */
package com.evlatra.app.network

class EpisodeThenNumberComparator(
    private val previousComparator: Comparator<ApiEpisode>
) : Comparator<ApiEpisode> {
    override fun compare(a: ApiEpisode, b: ApiEpisode): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Only a zero result falls through; with season ordering, season 2 episodes 3 and 5
        // compare negative.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.number, b.number)
    }
}
