/*
 * Orders ApiMovie values by ascending position using compareValues, so equal positions compare as
 * 0.
 */
package com.evlatra.app.network

class MoviePositionComparator : Comparator<ApiMovie> {
    override fun compare(a: ApiMovie, b: ApiMovie): Int = compareValues(a.position, b.position)
}
