/*
 * Two account screens built from remembered Compose state. SignalerView keeps the report text, a
 * sending flag and a result message, and passes those holders to envoyerSignalement from a
 * coroutine. MonCompteView loads the account address once, then runs a two-step change. First the
 * chosen field and the new value go through compteViewOnResult, which also gets the phase and code
 * holders. Once phase is set without an error, a six-digit code is posted to
 * api/compte/code/valider. The logout and deletion blocks get the same scope and the
 * quandDeconnecte callback.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Signaler un problème de l'appli pour le restaurant [rid]. */
@Composable
fun SignalerView(rid: String) {
    // The report is sent from this composition-bound scope, so a send still running is cancelled
    // if the view leaves the composition.
    val portee = rememberCoroutineScope()
    val texte = remember { mutableStateOf("") }
    val envoi = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Dis-nous ce qui ne marche pas : ce que tu faisais, ce que tu as vu.", color = KP.gris, fontSize = 14.sp)
        ChampKP(texte.value, { texte.value = it }, "Le problème", lignes = 5)
        // The button is disabled while envoi is true or the text is blank, so a whitespace-only
        // report can't be sent and a tap during a send does nothing.
        BoutonKP(if (envoi.value) "Envoi…" else "Envoyer", enabled = !envoi.value && texte.value.isNotBlank()) {
            // The state holders themselves, not their values, are passed, so envoyerSignalement
            // can update the flag, text and message from inside the coroutine.
            portee.launch { envoyerSignalement(rid, envoi, texte, message) }
        }
        message.value?.let { Text(it, fontSize = 14.sp) }
    }
}

/** Mon compte : l'adresse, le changement de mot de passe ou d'adresse (par code e-mailé), la déconnexion,
 *  la suppression du compte. */
@Composable
fun MonCompteView(quandDeconnecte: () -> Unit) {
    val portee = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val changement = remember { mutableStateOf("") }
    val phase = remember { mutableStateOf<PhaseCode?>(null) }
    val codeVu = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val envoi = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    var nouveau by remember { mutableStateOf("") }
    var fait by remember { mutableStateOf<String?>(null) }
    var erreurCode by remember { mutableStateOf<String?>(null) }
    // Unit as key runs this once per entry into the composition; the address is fetched again only
    // after a validated change.
    LaunchedEffect(Unit) { email.value = Api.monEmail() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        BlocKP("Ton compte") { MonCompteEmailContent(email)(this) }
        fait?.let { Text(it, color = Palette.vert, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
        BlocKP { MonCompteChangeContent(changement)(this) }
        // An empty changement means no change is open; "mdp" selects the password form and any
        // other non-empty value selects the e-mail form.
        val champ = changement.value
        if (champ.isNotEmpty()) BlocKP(if (champ == "mdp") "Nouveau mot de passe" else "Nouvelle adresse e-mail") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val p = phase.value
                // The new-value form shows while no code has been requested. It comes back, with
                // the error under it, when the phase carries one, so the user can correct the
                // value and ask again.
                if (p == null || p.erreur != null) {
                    ChampKP(nouveau, { nouveau = it }, if (champ == "mdp") "8 caractères au moins" else "Nouvelle adresse",
                        options = KeyboardOptions(keyboardType = if (champ == "mdp") KeyboardType.Password else KeyboardType.Email),
                        motDePasse = champ == "mdp")
                    MessageErreur(p?.erreur)
                    BoutonKP("Recevoir le code", enabled = nouveau.isNotBlank()) {
                        // The trimmed value goes out with the field name. phase and codeVu are
                        // handed over because a non-null phase without erreur is what switches
                        // this block to the code step.
                        compteViewOnResult(listOf(nouveau.trim()), champ, portee, "", 0, phase, codeVu, true)
                    }
                } else {
                    // A password code goes to the current account address, while an address-change
                    // code goes to the new address held in the phase.
                    Text("Code envoyé à " + (if (champ == "mdp") email.value else p.valeur) + ".", color = KP.gris, fontSize = 13.sp)
                    ChampKP(codeVu.value, { codeVu.value = it }, "Code à 6 chiffres", options = KeyboardOptions(keyboardType = KeyboardType.Number))
                    MessageErreur(erreurCode)
                    // Validation needs exactly six characters after trimming: " 123456 " passes,
                    // "12345" does not.
                    BoutonKP("Valider", enabled = codeVu.value.trim().length == 6) {
                        portee.launch {
                            // On failure only erreurCode is set and the phase stays, so the code
                            // step remains open for another try.
                            try {
                                // p is the phase captured at this composition, so the request uses
                                // the field and value the code was asked for, not whatever the
                                // text field holds now.
                                Api.obj("api/compte/code/valider", "POST", mapOf("champ" to p.champ, "valeur" to p.valeur, "code" to codeVu.value.trim()))
                                fait = if (champ == "mdp") "Mot de passe changé." else "Adresse changée."
                                // The address is fetched again because an address change alters
                                // it. Then every piece of change state is cleared, which closes
                                // the block.
                                email.value = Api.monEmail()
                                changement.value = ""; phase.value = null; nouveau = ""; erreurCode = null
                            } catch (e: Exception) { erreurCode = e.message }
                        }
                    }
                }
                TextButton({
                    // Cancel passes an empty list and false, then clears the field choice, the
                    // draft and the code error; the empty changement hides the whole block.
                    compteViewOnResult(emptyList(), champ, portee, "", 0, phase, codeVu, false)
                    changement.value = ""; nouveau = ""; erreurCode = null
                }) { Text("Annuler") }
            }
        }
        BlocKP { MonCompteDeconnexionContent(portee, quandDeconnecte)(this) }
        BlocKP("Supprimer mon compte") { MonCompteViewColumnContent(quandDeconnecte, portee, email, confirmation, envoi, message) }
    }
}
