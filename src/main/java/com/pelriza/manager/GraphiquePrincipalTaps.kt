/*
 * Turns taps on the main chart into a chosen day. The tap's x position picks a column. choisir
 * then receives that column's bar start, a forecast day, or null.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal suspend fun PointerInputScope.graphiquePrincipalTaps(
    nCases: Int,
    choisir: (LocalDate?) -> Unit,
    barres: List<Barre>,
    metrique: Metrique,
    parSemaine: Boolean,
    modele: com.pelriza.manager.StatsModele,
    date: LocalDate,
) {
    detectTapGestures(onTap = { offset: Offset ->
        val padR = 44.dp.toPx(); val plotW = size.width - padR
        val rang = (offset.x / (plotW / nCases)).toInt()
        val barre = barres.firstOrNull { rangGraphiquePrincipal(parSemaine, date, it.debut) == rang }
        // Barre touchée : on choisit son début.
        val sel = barre?.debut
        // Sinon, hors attente et hors vue semaine : la journée prévue de la colonne.
            ?: if (metrique != Metrique.attente && !parSemaine)
                modele.prevision.firstOrNull { rangGraphiquePrincipal(parSemaine, date, it.date) == rang }?.date
            else null
        choisir(sel)
    })
}
