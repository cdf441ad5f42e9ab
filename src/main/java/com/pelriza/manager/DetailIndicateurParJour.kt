package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color

// Carte « Par jour de la semaine » d'un indicateur : une barre par jour (choixSemaine = jour de la
// semaine 0..6). Toucher une barre sélectionne ce jour (ou le désélectionne) et affiche le détail des
// journées de la période tombant ce jour-là.
internal class DetailIndicateurParJour(
    private val semaine: List<Pair<Int, Double>>,
    private val ind: String,
    private val courbe: Boolean,
    private val mo: StatsModele,
    private val couleurInd: Color,
    private val choixSemaine: MutableState<Int?>,
) {
    @Composable
    fun ColumnScope.Contenu() {
        Text("Par jour de la semaine", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Day values index NOMS_JOURS, so they must lie in 0..6.
        val sdata = semaine.map { (d, m) -> Triple(NOMS_JOURS[d], m, couleurDetailIndicateur(ind, mo, couleurInd, m)) }
        // selected turns the chosen weekday into its bar index. A day absent from semaine gives
        // -1, which becomes null so no bar is highlighted. Tapping the selected bar again clears
        // the choice.
        BarresSimples(sdata, 140, formaterValeur = { v -> texteIndicateur(ind, v) }, depuisZero = !courbe, or = choixSemaine.value?.let { sel -> semaine.indexOfFirst { it.first == sel }.takeIf { i -> i >= 0 } }, surPointage = { i -> val d = semaine[i].first; val c = choixSemaine.value; choixSemaine.value = if (c != d) d else null })
        // dayOfWeek runs from 1 (Monday) to 7, so subtracting one matches the 0..6 day kept in
        // choixSemaine.
        choixSemaine.value?.let { d ->
            DetailJours("Les ${LONGS_JOURS[d]}s", mo.jours.filter { it.date.dayOfWeek.value - 1 == d }, mo.objectif, mo.orange) { choixSemaine.value = null }
        }
    }
}
