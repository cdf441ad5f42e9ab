/*
 * Orders pairs by the numeric second value, ascending when the metric is attente and descending
 * for every other metric, by negating the value.
 */
package com.pelriza.manager

import kotlin.Pair
import kotlin.comparisons.compareValues

class MetriqueComparator(private val metrique: Metrique) : Comparator<Pair<*, Number>> {
    override fun compare(a: Pair<*, Number>, b: Pair<*, Number>): Int {
        val va = if (metrique == Metrique.attente) a.second.toDouble() else -a.second.toDouble()
        val vb = if (metrique == Metrique.attente) b.second.toDouble() else -b.second.toDouble()
        return compareValues(va, vb)
    }
}
