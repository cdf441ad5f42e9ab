package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Charge le bilan du jour et le rafraîchit régulièrement. */
internal suspend fun chargerVentesJour(
    rid: String,
    jour: LocalDate,
    donnees: MutableState<JSONObject?>,
    charge: MutableState<Boolean>,
) {
    while (true) {
        try {
            val rep = Api.obj("api/manager/restaurants/$rid/ventes-jour?date=$jour")
            // Without "journee", the previous data stays displayed.
            rep.o("journee")?.let { donnees.value = it }
        } catch (e: Exception) {
            // Cancellation must propagate to stop the loop; other errors are ignored and retried
            // next pass.
            if (e is CancellationException) throw e
        }
        // Cleared even after a failed load.
        charge.value = false
        // Jour de service courant → rafraîchissement chaque minute ;
        // autre jour : une seule passe.
        if (jour != jourServiceStat()) return
        delay(60_000)
    }
}
