package com.pelriza.manager

// Demande la vérification d'une rupture ; les erreurs sont ignorées.
internal suspend fun verifierRupture(url: String, name: String) {
    // Exceptions from the request never reach the caller, and nothing is retried.
    try {
        Api.tabletteEnvoyer(url, "ruptures/verify", mapOf("name" to name, "from" to "Tablette"))
    } catch (e: Exception) {
        // échec ignoré
    }
}
