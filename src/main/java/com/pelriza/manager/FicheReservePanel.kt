/*
 * Edits the reserve sheet text for one restaurant. FicheReserveView reads the text from the server
 * each time rid changes and shows it in an eight-line field. Saving stays disabled until that read
 * succeeds. Saving launches FicheReserveSave in the remembered coroutine scope with the shared
 * text and message states. Errors from loading appear as a grey line under the button. The panel
 * class only forwards its rid, which must be non-null when invoked, since !! throws otherwise.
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

class FicheReservePanel(
    private val rid: String?
) {
    @Composable
    operator fun invoke() {
        FicheReserveView(rid!!)
    }
}

/** Fiche de réserve : le texte libre du gérant sur la réserve, relu à chaque ouverture. */
@Composable
fun FicheReserveView(rid: String) {
    val scope = rememberCoroutineScope()
    val texte = remember { mutableStateOf("") }
    // Last error text; null hides the line at the bottom of the column.
    val message = remember { mutableStateOf<String?>(null) }
    val charge = remember { mutableStateOf(false) }
    // Keyed on rid, so a different restaurant triggers a new read; if the request throws, charge
    // stays false and the button stays disabled.
    LaunchedEffect(rid) {
        try {
            texte.value = Api.obj("api/manager/restaurants/$rid/reserve-fiche").optString("texte")
            charge.value = true
        } catch (e: Exception) { message.value = e.message }
    }
    Column(
        Modifier.fillMaxSize().background(KP.fond).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ChampKP(texte.value, { texte.value = it }, "Ce que l'équipe doit savoir sur la réserve", lignes = 8)
        // Pas d'envoi avant la lecture : une fiche non chargée ne remplace pas celle du serveur.
        BoutonKP("Enregistrer", enabled = charge.value) { scope.launch { FicheReserveSave(rid, texte, message) } }
        message.value?.let { Text(it, color = KP.gris, fontSize = 14.sp) }
    }
}
