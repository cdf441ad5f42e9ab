/*
 * Shows the Komia link screen for one restaurant, keeping all screen state in remembered holders
 * and passing those holders to the content, form and removal helpers, which read and write them
 * directly. The link state is requested through loadKomia when rid changes and again after a
 * removal. The linked flag comes from its "configure" field.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Masse salariale du restaurant [rid] : liaison à Komia (état, identifiants, retrait de l'accès). */
@Composable
fun KomiaView(rid: String) {
    val portee = rememberCoroutineScope()
    // Stays null until loadKomia fills it, so relie reads false before the first reply.
    val etat = remember { mutableStateOf<JSONObject?>(null) }
    val email = remember { mutableStateOf("") }
    val mdp = remember { mutableStateOf("") }
    val choix = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val shopId = remember { mutableStateOf<String?>(null) }
    val envoi = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val reussi = remember { mutableStateOf(false) }
    val confirmer = remember { mutableStateOf(false) }
    LaunchedEffect(rid) { loadKomia(rid, etat) }
    // Relié : le serveur garde une liaison Komia pour ce restaurant.
    val relie = etat.value?.optBoolean("configure") == true
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        BlocKP { KomiaViewContent(relie, etat) }
        BlocKP(if (relie) "Changer d'identifiants" else "Ton compte Komia") {
            // The form gets the holders, not their values, so its writes to etat, message and
            // reussi show here on recomposition.
            KomiaViewForm(relie, portee, rid, email, mdp, choix, shopId, envoi, message, reussi, etat)
        }
        if (relie) BlocKP { KomiaViewRetirer(confirmer) }
    }
    if (confirmer.value) {
        Confirmer("Retirer l'accès à Komia ? La masse salariale ne sera plus mise à jour.", "Retirer", { confirmer.value = false }) {
            portee.launch {
                try {
                    Api.obj("api/manager/restaurants/$rid/komia", "DELETE")
                    // Runs only if the DELETE did not throw. reussi and the message are set only
                    // after both calls succeed, and a failure puts the exception text, possibly
                    // null, in message.
                    loadKomia(rid, etat)
                    reussi.value = true
                    message.value = "Accès à Komia retiré."
                } catch (e: Exception) { reussi.value = false; message.value = e.message }
            }
        }
    }
}
