/*
 * Shows and edits per-zone minimum quantities for a restaurant's reserve. QuantitesReserveView
 * loads the whole quantities object once per rid. It draws one BlocKP per entry of its zones array
 * and toggles an edit mode for adding or removing articles. A change goes through envoyer, which
 * POSTs an action map and, on success, replaces the shared quantites state with the server's
 * reply. Removal first passes through a confirmation dialog driven by the aSupprimer state.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class QuantitesReservePanel(
    private val rid: String?
) {
    @Composable
    operator fun invoke() {
        // A null rid is passed through here rather than forced with !!; the view then draws
        // nothing.
        QuantitesReserveView(rid)
    }
}

/** Quantités de la réserve : le minimum à avoir en haut de chaque article, par zone ; en édition, les articles
 *  s'ajoutent et se retirent. */
@Composable
fun QuantitesReserveView(rid: String?) {
    // Returning before any remember call keeps no state and launches no request while rid is null.
    if (rid == null) return
    val scope = rememberCoroutineScope()
    val quantites = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val edition = remember { mutableStateOf(false) }
    // Article awaiting delete confirmation; a non-null value opens the AlertDialog below, and
    // dismissing or Annuler resets it to null.
    val aSupprimer = remember { mutableStateOf<JSONObject?>(null) }
    // Remembered at this level and handed to every zone, so its entries outlive recompositions of
    // the zone blocks and the edit toggle.
    val nouveaux = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(rid) {
        try { quantites.value = Api.obj("api/manager/restaurants/$rid/reserve-quantites") } catch (e: Exception) { message.value = e.message }
    }
    val q = quantites.value
    Column(
        Modifier.fillMaxSize().background(KP.fond).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Le minimum à avoir en haut ; l'appli l'ajuste chaque jour d'après les ventes.", color = KP.gris, fontSize = 14.sp)
        MessageErreur(message.value)
        if (q == null) {
            // Spinner only while the load is pending; a failed load leaves the error message alone
            // in place of the list.
            if (message.value == null) CircularProgressIndicator()
        } else {
            for (zone in objets(q.a("zones"))) {
                // Every zone receives the same state objects, so a reply stored in quantites by
                // one zone redraws all zones. The trailing (this) calls the returned lambda with
                // the BlocKP content receiver.
                BlocKP(zone.optString("nom")) { QuantitesReserveZoneContent(zone, scope, rid, edition, aSupprimer, quantites, message, nouveaux)(this) }
            }
            // Label and colour follow edition: green "Terminé" while editing, blue invitation
            // otherwise; the button is only shown once quantities are loaded.
            BoutonKP(if (edition.value) "Terminé" else "Ajouter ou retirer des articles", if (edition.value) Palette.vert else Palette.bleu) {
                edition.value = !edition.value
            }
        }
    }
    // The confirm button gets rid, the article and the quantites, message and aSupprimer states,
    // while Annuler only clears aSupprimer.
    aSupprimer.value?.let { a ->
        AlertDialog(
            onDismissRequest = { aSupprimer.value = null },
            icon = { QuantitesReserveRemoveIcon(a) },
            title = { Text("Supprimer « ${a.optString("name")} » ?") },
            confirmButton = { scope.QuantitesReserveRowButton(rid, a, quantites, message, aSupprimer) },
            dismissButton = { TextButton({ aSupprimer.value = null }) { Text("Annuler") } },
        )
    }
}

/** Envoie un changement des quantités ; la réponse (toutes les zones) remplace l'affichage. */
fun envoyer(scope: CoroutineScope, rid: String, q: MutableState<JSONObject?>, message: MutableState<String?>, action: Map<String, Any>) {
    // The caller gets nothing back. Success clears any earlier error. A failure leaves the
    // displayed quantities unchanged and puts the exception message in message.
    scope.launch {
        try {
            q.value = Api.obj("api/manager/restaurants/$rid/reserve-quantites", "POST", action)
            message.value = null
        } catch (e: Exception) { message.value = e.message }
    }
}
