package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Pendant une période en cours, ne garde de la liste comparée que les jours
 * situés au même rang (ou avant) que le dernier jour connu de la période.
 */
internal fun jusquAuMemeJour(modele: StatsModele, list: List<Journee>, date: LocalDate): List<Journee> {
    if (!modele.enCours) return list
    val dernier = modele.jours.lastOrNull()?.date ?: return list
    // Shifts the comparison start by the current period's elapsed days. For example, a period
    // starting on the 1st whose last known day is the 5th gives 4 days, so the comparison list
    // keeps days up to date + 4.
    val limite = date.plusDays(ChronoUnit.DAYS.between(modele.bornes.first, dernier))
    return list.filter { !it.date.isAfter(limite) }
}

private fun lancerChargementJours(scope: CoroutineScope, choixJour: MutableState<LocalDate?>, modele: StatsModele, s: String) {
    // Clears the selected day before reloading so no selection carries over to the new data.
    choixJour.value = null
    scope.launch { modele.chargerJours(s) }
}

private fun lancerChargementMois(scope: CoroutineScope, choixJour: MutableState<LocalDate?>, modele: StatsModele, s: String) {
    choixJour.value = null
    scope.launch { modele.chargerMois(s) }
}

internal fun pourcentageCa(stat: ServiceStat): Double? {
    // Centimes become currency units, divided by orders with revenue: 12000 centimes over 4 orders
    // gives 30.0. Null when no order has revenue, so there is no division by zero.
    val ca = stat.caCentimes?.div(100.0) ?: return null
    return if (stat.commandesAvecCA > 0) ca / stat.commandesAvecCA else null
}

/** Part des commandes lentes parmi les commandes chronométrées, en pourcentage. */
internal fun pourcentageRetours(stat: ServiceStat): Double? {
    val lentes = stat.lentes ?: return null
    // For example, 3 slow of 12 timed orders gives 25.0. Null when nothing was timed.
    return if (stat.commandesChrono > 0) lentes * 100.0 / stat.commandesChrono else null
}

private fun lireJsonSelection(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun lireDoubles(state: MutableState<List<Double>>): List<Double> {
    return state.value
}

/** Une barre par jour, ou une barre par semaine (regroupée sur son lundi) quand [minut] est vrai. */
private fun barres(minut: Boolean, jours: List<Journee>): List<Barre> {
    if (!minut) return jours.map { Barre(it.date, listOf(it)) }

    // groupBy keeps first-seen order, so the weeks are sorted by their Monday.
    return jours.groupBy { lundiDe(it.date) }.map { (date, groupe) -> Barre(date, groupe) }.sortedBy { it.date }
}

/**
 * Vert jusqu'au seuil (25 % par défaut), orange jusqu'à 5 points au-delà, rouge ensuite ;
 * gris sans valeur.
 */
@Composable
fun couleurMasse(risque: Double?, avant: Double?): Color {
    if (risque == null) return KP.gris
    val seuil = avant ?: 25.0
    return when {
        risque <= seuil -> Palette.vert
        risque <= seuil + 5 -> Palette.orange
        else -> Palette.rouge
    }
}

/** Pourcentage à une décimale, virgule comme séparateur ; tiret sans valeur. */
fun texteMasse(masse: Double?): String {
    // For example, 12.345 gives "12,3 %". The format follows the default locale, and any dot is
    // then turned into a comma.
    return masse?.let { String.format("%.1f %%", it).replace(".", ",") } ?: "—"
}

@Composable
private fun Carre(couleur: Color, texte: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(couleur))
        Text(" $texte", color = KP.gris, fontSize = 12.sp)
    }
}
