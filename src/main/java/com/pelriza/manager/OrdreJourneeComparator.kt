package com.pelriza.manager

/**
 * Orders by ordreJ keys rather than raw integer values.
 */
class OrdreJourneeComparator : java.util.Comparator<Int> {
    // Trie les créneaux selon ordreJ.
    override fun compare(a: Int, b: Int): Int = ordreJ(a).compareTo(ordreJ(b))
}
