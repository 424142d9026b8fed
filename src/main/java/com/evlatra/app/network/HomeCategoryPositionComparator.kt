/*
 * Orders ApiHomeCategory values by ascending position using compareValues, so equal positions
 * compare as 0.
 */
package com.evlatra.app.network

class HomeCategoryPositionComparator : Comparator<ApiHomeCategory> {
    override fun compare(a: ApiHomeCategory, b: ApiHomeCategory): Int = compareValues(a.position, b.position)
}
