package com.pelriza.manager

import kotlinx.coroutines.delay

/** Recharge les stats tant que `enCours` ou qu'un message est affiché :
 *  toutes les 5 s s'il y a un message, sinon toutes les 2 min. */
internal suspend fun refreshStatsPeriodically(modele: StatsModele, rid: String?) {
    while (true) {
        // Waits before the first check, so it never loads at start, and ends only when cancelled.
        delay(if (modele.message != null) 5_000L else 120_000L)
        if (modele.enCours || modele.message != null) modele.charger(rid!!, true)
    }
}
