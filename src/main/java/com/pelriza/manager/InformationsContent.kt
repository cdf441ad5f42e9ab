/*
 * Edits a restaurant's name, city and Google Maps field in local state seeded from the restaurant
 * object, then posts them to that restaurant's informations endpoint. The post runs on a coroutine
 * scope tied to the composition. On success, the manager model reloads and a confirmation appears.
 * On failure, the exception message is shown and the confirmation is hidden.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun InformationsContent(r: JSONObject, modele: ManagerModele) {
    InformationsView(r, modele)
}

/** « Informations » : nom, ville et fiche Google Maps des avis du restaurant [r] ; une fois enregistrées,
 *  la liste des restaurants est relue (le sélecteur montre le nouveau nom). */
@Composable
fun InformationsView(r: JSONObject, modele: ManagerModele) {
    // These states are seeded only on first composition, so a later change to r does not reset
    // what was typed.
    val nom = remember { mutableStateOf(r.optString("name")) }
    val ville = remember { mutableStateOf(r.optString("city")) }
    val google = remember { mutableStateOf(r.optString("google")) }
    val erreur = remember { mutableStateOf<String?>(null) }
    val fait = remember { mutableStateOf(false) }
    val portee = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BlocKP { ChampsNouveauRestaurant(nom, ville, google) }
        MessageErreur(erreur.value)
        if (fait.value) Text("Informations enregistrées.", color = Palette.vert, fontSize = 14.sp)
        // Save stays disabled while the name is empty or only whitespace.
        BoutonKP("Enregistrer", enabled = nom.value.isNotBlank()) {
            portee.launch {
                try {
                    // Values are trimmed before sending, so surrounding spaces never reach the
                    // server.
                    Api.obj("api/manager/restaurants/${r.optString("id")}/informations", "POST", mapOf(
                        "name" to nom.value.trim(), "city" to ville.value.trim(), "google" to google.value.trim()))
                    erreur.value = null
                    // Because fait is set last, an exception from either the post or the reload
                    // skips it and goes to the catch, which shows the error and hides the
                    // confirmation.
                    modele.charger()
                    fait.value = true
                } catch (e: Exception) { erreur.value = e.message; fait.value = false }
            }
        }
    }
}
