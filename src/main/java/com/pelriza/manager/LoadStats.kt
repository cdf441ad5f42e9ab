package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Efface la sélection de jour puis charge les stats. */
internal suspend fun loadStats(
    modele: StatsModele,
    rid: String?,
    selection: MutableState<LocalDate?>,
) {
    // The day selection is cleared before loading, so no stale day stays selected.
    selection.value = null
    // Throws if rid is null.
    modele.charger(rid!!)
}
