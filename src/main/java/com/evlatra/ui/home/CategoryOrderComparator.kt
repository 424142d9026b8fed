package com.evlatra.ui.home

import com.evlatra.app.network.ApiDrama

/**
 * Sort comparator: tartib kategoriya ID, name yoki slug bo'yicha olinadi, topilmasa — position.
 */
class CategoryOrderComparator(
    private val id: String,
    private val name: String,
    private val slug: String,
) : Comparator<ApiDrama> {
    override fun compare(a: ApiDrama, b: ApiDrama): Int {
        // Lookup tries id, then name, then slug, and falls back to the drama's own position, so
        // dramas missing from this category still sort.
        val oa = a.homeCategoryOrders[id] ?: a.homeCategoryOrders[name] ?: a.homeCategoryOrders[slug] ?: a.position
        val ob = b.homeCategoryOrders[id] ?: b.homeCategoryOrders[name] ?: b.homeCategoryOrders[slug] ?: b.position
        return oa.compareTo(ob)
    }
}
