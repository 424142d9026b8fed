/*
 * Orders ApiFolder values by ascending position using compareValues, so equal positions compare as
 * 0.
 */
package com.evlatra.app.network

class FolderPositionComparator : Comparator<ApiFolder> {
    override fun compare(a: ApiFolder, b: ApiFolder): Int = compareValues(a.position, b.position)
}
