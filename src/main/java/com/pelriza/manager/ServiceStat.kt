/*
 * Accumulates orders, revenue in cents and wait times per service; vente and chrono feed it,
 * ajouter merges another stat.
 */
package com.pelriza.manager

import org.json.JSONObject

/** Agrégat d'un service : ventes + temps d'attente. */
class ServiceStat {
    var jours = 0
    var commandes = 0
    /**
     * Null until revenue arrives, so no revenue differs from zero.
     */
    var caCentimes: Int? = null
    var commandesAvecCA = 0
    var joursAvecCA = 0
    // somme des attentes moyennes pondérées par le nombre de commandes
    var attentePonderee = 0.0
    var commandesChrono = 0
    var pire: Double? = null
    var lentes: Int? = null
    /**
     * Weighted mean: 10 orders at 4 min and 30 at 8 give 280/40 = 7 min; null without timed
     * orders.
     */
    val attente: Double? get() = if (commandesChrono > 0) attentePonderee / commandesChrono else null

    fun vente(n: Int, ca: Int) { commandes += n; caCentimes = (caCentimes ?: 0) + ca; commandesAvecCA += n }
    fun chrono(j: JSONObject) {
        val c = j.optInt("count"); val avg = j.d("avgMin")
        // Entries with no average or a zero count add nothing to the weighted mean.
        if (avg != null && c > 0) { attentePonderee += avg * c; commandesChrono += c }
        j.d("maxMin")?.let { pire = maxOf(pire ?: 0.0, it) }
        j.i("slowCount")?.let { lentes = (lentes ?: 0) + it }
    }
    fun ajouter(s: ServiceStat) {
        commandes += s.commandes; s.caCentimes?.let { caCentimes = (caCentimes ?: 0) + it }; commandesAvecCA += s.commandesAvecCA
        attentePonderee += s.attentePonderee; commandesChrono += s.commandesChrono
        s.pire?.let { pire = maxOf(pire ?: 0.0, it) }; s.lentes?.let { lentes = (lentes ?: 0) + it }
    }
}
