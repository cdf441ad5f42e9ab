/*
 * Builds the average-wait tile from the period total, the worst single service and a comparison
 * with a; tapping stores the callback value in detail.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun TuileAttente(md: Modifier, total: ServiceStat, modele: StatsModele, a: ServiceStat, detail: MutableState<String?>) {
    // Worst service scans every day's midi and soir waits, dropping nulls, so no value leaves the
    // subtitle null; a null total shows "—" and no colour.
    Tuile(md, "attente", "Attente moyenne", total.attente?.let { minutesSecondes(it) + " min" } ?: "—", modele.jours.flatMap { listOf(it.midi.attente, it.soir.attente) }.filterNotNull().maxOrNull()?.let { "pire service : " + minutesSecondes(it) + " min" }, { Delta(total.attente, a.attente, true) }, total.attente?.let { Palette.moyenneAttente(it, modele.objectif, modele.orange) }) { detail.value = it }
}
