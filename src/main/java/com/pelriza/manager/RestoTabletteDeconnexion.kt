package com.pelriza.manager

// Déconnecte la session puis prévient l'appelant.
internal suspend fun deconnecterPuis(quandDeconnecte: () -> Unit) {
    // The callback runs only after logout returns; a throw here skips it.
    Api.deconnexion()
    quandDeconnecte()
}
