package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** Si la source est connue, efface la sélection de jour puis recharge les stats. */
internal suspend fun loadStatsIfSourceKnown(
    modele: StatsModele,
    rid: String?,
    selection: MutableState<LocalDate?>,
) {
    // With an unknown source nothing happens and the selection is kept; rid is only dereferenced
    // here.
    if (modele.sourceConnue) {
        selection.value = null
        modele.charger(rid!!, true)
    }
}
