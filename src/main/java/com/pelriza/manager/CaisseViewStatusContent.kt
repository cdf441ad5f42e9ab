/*
 * Builds a status row for the sales link and, depending on flags in the shared state, a second row
 * for the waiting link, all read from the JSON held in etat. Reading etat.value during composition
 * means that assigning a new object redraws both rows.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Shows the sales connection state and, when the waiting module is on, the waiting connection state.
internal class CaisseViewStatusContent(
    private val etat: MutableState<JSONObject?>,
    private val noms: Map<String, String>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val ventes1 = etat.value?.let { o(it, "ventes") }
        // The third argument is true only when statut equals "ok", and a null state or missing
        // section gives false. Provider ids go through noms and fall back to the raw id, which
        // optString returns as empty when missing.
        LigneEtat(
            "Ventes (statistiques)",
            ventes1?.let { v ->
                (noms[v.optString("provider")] ?: v.optString("provider")) +
                        if (v.optBoolean("historiqueComplet")) "" else " · historique en cours"
            },
            ventes1?.let { s(it, "statut") } == "ok",
            ventes1?.let { s(it, "message") }
        )
        // Either top-level flag shows the waiting row. A null state hides it, because null == true
        // is false.
        if ((etat.value?.optBoolean("moduleAttente") == true) || (etat.value?.optBoolean("interne") == true)) {
            SeparateurKP(16)
            val attente1 = etat.value?.let { o(it, "attente") }
            // For an internal waiting system the label gains the restaurant-system suffix and the
            // message is passed as null.
            LigneEtat(
                "Attente",
                attente1?.let { a ->
                    (noms[a.optString("provider")] ?: a.optString("provider")) +
                            if (a.optBoolean("interne")) " · système du restaurant" else ""
                },
                attente1?.let { s(it, "statut") } == "ok",
                if (attente1?.let { a -> a.optBoolean("interne") } == true) null else {
                    attente1?.let { s(it, "message") }
                }
            )
        }
    }
}
