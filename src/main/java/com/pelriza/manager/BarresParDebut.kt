package com.pelriza.manager

import kotlin.comparisons.compareValues

/** Comparateur de Barre par date de début. */
internal class BarresParDebut : Comparator<Barre> {
    override fun compare(a: Barre, b: Barre): Int {
        // Sorts bars ascending by debut. Equal starts compare as 0.
        return compareValues(a.debut, b.debut)
    }
}
