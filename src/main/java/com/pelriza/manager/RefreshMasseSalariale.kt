package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Rafraîchit toutes les 2 min la masse salariale sur les bornes du modèle
 *  et les jours de la période du/au d'avant. Erreurs avalées. */
internal suspend fun refreshMasseSalariale(
    rid: String?,
    mo: StatsModele,
    duAvant: LocalDate,
    auAvant: LocalDate,
    masseState: MutableState<JSONObject?>,
    masseAvantState: MutableState<List<JSONObject>>,
) {
    while (true) {
        try {
            // The model's bounds are read again on every pass, while the before period stays fixed
            // for this call.
            val courant = Api.obj("api/manager/restaurants/$rid/masse-salariale?du=${mo.bornes.first}&au=${mo.bornes.second}")
            masseState.value = courant.o("masse")
            // If this second call fails, the current mass from the first call is already updated.
            val avant = Api.obj("api/manager/restaurants/$rid/masse-salariale?du=$duAvant&au=$auAvant")
            masseAvantState.value = objets(avant.o("masse")?.a("jours"))
        } catch (_: Exception) { /* on garde les dernières valeurs */ }
        // The delay sits outside the try, so failed passes also wait 2 min.
        delay(120_000L)
    }
}
