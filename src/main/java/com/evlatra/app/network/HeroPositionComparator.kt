/*
 * Orders ApiHero values by ascending position using compareValues, so equal positions compare as
 * 0.
 */
package com.evlatra.app.network

class HeroPositionComparator : Comparator<ApiHero> {
    override fun compare(a: ApiHero, b: ApiHero): Int = compareValues(a.position, b.position)
}
