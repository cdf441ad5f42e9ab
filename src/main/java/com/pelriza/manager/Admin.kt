/*
 * Shows the admin screen from one JSON load of "api/admin", which is repeated each time the
 * rafraichir counter is incremented. The creation form opens either blank, through the nouveau
 * flag, or from an access request held in depuis. Closing the form clears both and increments the
 * counter, so the lists reload. NouveauRestaurant prefills its fields from the request and submits
 * through envoyerNouveauRestaurant. Once the result lands in fait, it switches to a confirmation
 * with a share button.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Administration (compte admin) : nouveau restaurant et son gérant, demandes d'accès, restaurants et leur
 *  utilisation, problèmes signalés. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminView(modele: ManagerModele) {
    val portee = rememberCoroutineScope()
    // The counter is the LaunchedEffect key: each increment cancels the running load and fetches
    // again.
    val rafraichir = remember { mutableIntStateOf(0) }
    var donnees by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val nouveau = remember { mutableStateOf(false) }
    val depuis = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(rafraichir.intValue) {
        // A failed load keeps the previous donnees on screen and only shows the error text. A
        // successful one clears it.
        try { donnees = Api.obj("api/admin"); message = null } catch (e: Exception) { message = e.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        MessageErreur(message)
        if (nouveau.value || depuis.value != null) {
            // Closing resets both triggers, so the form hides, and increments rafraichir to reload
            // the requests and restaurants.
            NouveauRestaurant(depuis.value, modele) { nouveau.value = false; depuis.value = null; rafraichir.intValue++ }
        }
        // Until the first successful load, only the error and the form render. return@Column
        // leaves just this layout lambda.
        val d = donnees ?: return@Column
        BlocKP { AdminViewNouveauButton(nouveau) }
        val demandes = d.a("demandes").objets()
        BlocKP("Demandes d'accès") {
            if (demandes.isEmpty()) Text("Aucune", Modifier.padding(16.dp), color = KP.gris)
            // DemandesList shares depuis, portee and rafraichir with this screen. It is still
            // called when the list is empty, right after "Aucune".
            DemandesList(demandes, depuis, portee, rafraichir)
        }
        BlocKP("Restaurants") {
            d.a("restaurants").objets().forEachIndexed { i, r ->
                if (i > 0) SeparateurKP(16)
                Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // listOfNotNull drops a missing name or city. A restaurant with only a name
                    // shows no " · " separator.
                    Text(listOfNotNull(s(r, "name"), s(r, "ville")).joinToString(" · "), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // optInt yields 0 for a missing count.
                    Text("${r.optInt("comptes")} compte(s) · ${r.optInt("commandes")} commande(s) reçue(s)", color = KP.gris, fontSize = 13.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { DemandeBadges(r) }
                }
            }
        }
        // AdminViewAlertsContent returns a composable that is then invoked with this block's scope
        // as receiver.
        BlocKP("Problèmes signalés") { AdminViewAlertsContent(d.a("alertes").objets())(this) }
    }
}

/** Création d'un restaurant et de son gérant, vide ou d'après une [demande] d'accès. */
@Composable
private fun NouveauRestaurant(demande: JSONObject?, modele: ManagerModele, fermer: () -> Unit) {
    val portee = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The state is keyed on demande, so picking another request resets the fields to its values.
    // The Google field always starts empty.
    val nom = remember(demande) { mutableStateOf(demande?.s("restaurant") ?: "") }
    val ville = remember(demande) { mutableStateOf(demande?.s("ville") ?: "") }
    val google = remember(demande) { mutableStateOf("") }
    val email = remember(demande) { mutableStateOf(demande?.s("email") ?: "") }
    // envoi and erreur are not keyed, so they carry over when demande changes.
    val envoi = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }
    // A non-null fait means creation succeeded and swaps the fields for the confirmation text.
    val fait = remember(demande) { mutableStateOf<JSONObject?>(null) }
    BlocKP("Nouveau restaurant") {
        val f = fait.value
        if (f == null) {
            ChampsNouveauRestaurant(nom, ville, google)
            ChampEmailNouveauRestaurant(email)
            MessageErreur(erreur.value)
        } else {
            Text("${nom.value.trim()} est créé. ${email.value.trim()} a reçu par e-mail le lien pour créer son compte.",
                Modifier.padding(16.dp), fontSize = 15.sp)
            TextButton({ portee.launch { partagerLienRestaurant(ctx, f) } }) { Text("Partager le lien") }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            // fermer runs straight after the launch, without waiting for
            // nouveauRestaurantChargement to finish.
            TextButton({ portee.launch { nouveauRestaurantChargement(modele) }; fermer() }) { NouveauRestaurantBoutonTexte(fait) }
            if (f == null) TextButton(
                { portee.launch { envoyerNouveauRestaurant(demande, envoi, erreur, nom, ville, google, email, fait) } },
                enabled = !envoi.value && nom.value.isNotBlank() && email.value.contains("@")
            ) { Text(if (envoi.value) "Création…" else "Créer") }
        }
    }
}
