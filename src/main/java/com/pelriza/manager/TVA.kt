package com.pelriza.manager

/* TVA.kt — Couche d'affichage TVA : prix HT = TTC ÷ facteur.
 * Facteur par défaut 1.1 = TVA 10 %. */
object TVA {
    var facteur: Double = 1.1  // 1.1 = 10 %

    /**
     * For example, 1000 / 1.1 = 909.09, which rounds to 909.
     */
    fun ht(ttc: Int): String = euros(Math.round(ttc / facteur).toInt()) + " HT"
}
