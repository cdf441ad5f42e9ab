package com.pelriza.manager

/** Décale la fenêtre temporelle vers l'avant d'un pas. */
suspend fun decalerVersAvant(m: StatsModele, rid: String?) {
    // A null rid throws before decaler runs. +1 moves forward one step.
    m.decaler(rid!!, 1L)
}
