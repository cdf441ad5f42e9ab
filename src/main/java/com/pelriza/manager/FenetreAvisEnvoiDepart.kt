package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun FenetreAvisEnvoiDepart(
    url: String,
    bandeau: Bandeau,
    fermer: () -> Unit,
    choisis: MutableState<Set<String>>,
) {
    try {
        Api.tabletteEnvoyer(
            url, "avis/depart",
            mapOf(
                "noms" to choisis.value.toList(),
                "manuel" to true,
            ),
        )
        bandeau.montrer("Bonne chasse aux avis ! Touche l'étoile à ton retour.")
        // The window closes only after the send succeeds; any exception leaves it open and shows a
        // failure banner.
        fermer()
    } catch (e: Exception) {
        bandeau.montrer("Pas enregistré", ok = false)
    }
}
