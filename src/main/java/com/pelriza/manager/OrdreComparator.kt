/*
 * Sorts strings by their rank in ordre; unlisted strings rank 9.
 */
package com.pelriza.manager

private class OrdreComparator(private val ordre: Map<String, Int>) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(ordre[a] ?: 9, ordre[b] ?: 9)
}
