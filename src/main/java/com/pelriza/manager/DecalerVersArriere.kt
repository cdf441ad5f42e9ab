package com.pelriza.manager

/** Décale la fenêtre temporelle vers l'arrière d'un pas. */
suspend fun decalerVersArriere(m: StatsModele, rid: String?) {
    // A null rid throws before decaler runs. -1 moves back one step.
    m.decaler(rid!!, -1L)
}
