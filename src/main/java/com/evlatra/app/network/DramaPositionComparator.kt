/*
 * Orders ApiDrama values by ascending position using compareValues, so equal positions compare as
 * 0.
 */
package com.evlatra.app.network

class DramaPositionComparator : Comparator<ApiDrama> {
    override fun compare(a: ApiDrama, b: ApiDrama): Int = compareValues(a.position, b.position)
}
