package com.pelriza.manager

/** Les métriques affichées, avec leur titre complet et un libellé [court]. */
enum class Metrique(val titre: String, val court: String) {
    ca("Chiffre d'affaires", "CA"),
    /**
     * Where no shorter label exists, court repeats titre.
     */
    commandes("Commandes", "Commandes"),
    attente("Attente moyenne", "Attente"),
    ms("Masse salariale", "MS"),
}
