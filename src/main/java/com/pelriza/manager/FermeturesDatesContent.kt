/*
 * Shows the restaurant's closed days and a form to add one, using Compose state owned by the
 * caller. Each entry in the "dates" array of the given JSON becomes a row with a readable French
 * date, an optional reason and a button that asks the server to remove that date. Below the list,
 * the date and reason fields are bound to dateState and motifState. The add button turns the typed
 * day/month/year into an ISO date and sends it. Both actions go through regler, which posts in a
 * coroutine, stores the server's reply in fState and any error text in messageState.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Réglage des jours de fermeture : liste des dates fermées et ajout d'une nouvelle date. */
class FermeturesDatesContent(
    private val fermetures: JSONObject,
    private val scope: CoroutineScope,
    private val restaurantId: String,
    private val fState: MutableState<JSONObject?>,
    private val messageState: MutableState<String?>,
    private val dateState: MutableState<String>,
    private val motifState: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
    // The list is built from the JSON given to the constructor, not from fState.
    val datesFixees = jsonArray(fermetures, "dates")
    for ((i, d) in datesFixees.objets().withIndex()) {
        // A separator goes before every row except the first.
        if (i > 0) SeparateurKP(16)
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                val brut = d.optString("date")
                Text(
                    try {
                        // Stored dates are ISO, so "2026-12-25" is shown as "Vendredi 25 décembre
                        // 2026".
                        java.time.LocalDate.parse(brut)
                            .format(
                                java.time.format.DateTimeFormatter
                                    .ofPattern("EEEE d MMMM yyyy", Locale.FRANCE)
                            )
                            .replaceFirstChar { it.uppercase(Locale.ROOT) }
                    } catch (e: Exception) {
                        // Any stored value that cannot be parsed is shown unchanged.
                        brut
                    },
                    fontSize = 15.sp
                )
                d.stringOrNull("motif")?.let { Text(it, fontSize = 12.sp, color = KP.gris) }
            }
            IconButton({
                // Removal sends the stored date string under "retirer", not the formatted text.
                regler(
                    scope, restaurantId, fState, messageState,
                    mapOf("retirer" to d.optString("date"))
                )
            }) { Text("✕", color = Palette.rouge) }
        }
    }

    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ChampKP(
            dateState.value, { dateState.value = it },
            "Date (ex. 25/12/2026)"
        )
        ChampKP(
            motifState.value, { motifState.value = it },
            "Motif (facultatif, ex. Congés)"
        )
        BoutonKP(
            "Ajouter ce jour fermé",
            enabled = dateState.value.isNotBlank()
        ) {
            // Saisie jour/mois/année ; une année sur deux chiffres est prise dans les années 2000.
            val parties = dateState.value.trim().split("/", "-", ".").mapNotNull { it.toIntOrNull() }
            // "25/12/26" splits into [25, 12, 26] and gives "2026-12-25". An ISO entry such as
            // "2026-12-25" is read as day 2026 and fails, so it is rejected. An impossible date
            // such as 31/02 makes LocalDate.of throw and yields null.
            val iso = try {
                if (parties.size == 3)
                    java.time.LocalDate.of(
                        if (parties[2] < 100) parties[2] + 2000 else parties[2],
                        parties[1], parties[0]
                    ).toString()
                else null
            } catch (e: Exception) { null }
            if (iso == null) messageState.value =
                "Date invalide : écris par exemple 25/12/2026"
            else {
                // The reason is trimmed and sent even when it is empty.
                regler(scope, restaurantId, fState, messageState,
                    mapOf("ajouter" to mapOf("date" to iso, "motif" to motifState.value.trim())))
                // The fields are cleared as soon as the request is launched, without waiting for
                // the server's reply.
                dateState.value = ""; motifState.value = ""
            }
        }
    }
    }
}
