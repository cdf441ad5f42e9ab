/*
 * Groups days from debut, and recomputes the midi, soir and total figures over them on each read.
 */
package com.pelriza.manager

import java.time.LocalDate

internal data class Barre(val debut: LocalDate, val jours: List<Journee>) {
    val midi get() = ServiceStat().also { s -> jours.forEach { s.ajouter(it.midi) } }
    val soir get() = ServiceStat().also { s -> jours.forEach { s.ajouter(it.soir) } }
    val total get() = somme(jours)
}
