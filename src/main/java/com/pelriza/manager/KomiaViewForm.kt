/*
 * Renders the form that links a Komia account: email and password fields, a radio list of
 * establishments, a submit button, a status line and an explanatory note. Every value lives in a
 * MutableState owned by the caller, so the form only reads and writes those states. The button
 * launches komiaRelier in the supplied scope and hands it the same states. Anything it writes
 * back, such as the establishment list or the message, appears here on the next recomposition.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Formulaire des identifiants Komia. */
@Composable
fun KomiaViewForm(
    relie: Boolean,
    portee: CoroutineScope,
    rid: String,
    email: MutableState<String>,
    mdp: MutableState<String>,
    choix: MutableState<List<JSONObject>>,
    shopId: MutableState<String?>,
    envoi: MutableState<Boolean>,
    message: MutableState<String?>,
    reussi: MutableState<Boolean>,
    etat: MutableState<JSONObject?>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ChampKP(email.value, { email.value = it },
            "E-mail Komia")
        ChampKP(mdp.value, { mdp.value = it },
            "Mot de passe Komia", motDePasse = true)

        // Draws one row per entry in choix, so an empty list shows no rows. Both the row and its
        // radio button set shopId to that entry's "id", and a radio shows as selected when shopId
        // equals its id.
        choix.value.forEach { ch ->
            val rid2 = ch.optString("id")
            Row(Modifier.fillMaxWidth().clickable { shopId.value = rid2 }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = shopId.value == rid2, onClick = { shopId.value = rid2 })
                // Falls back to the id when the "nom" lookup yields null or an empty string, e.g.
                // an entry with only "id" 42 is labelled "42".
                val label = ch.s("nom")?.takeIf { it.isNotEmpty() } ?: rid2
                Text(label)
            }
        }

        // Sending takes priority over relie in the label. The button stays disabled while sending,
        // which stops a second komiaRelier launch. It is also disabled while the email is blank or
        // the password is shorter than 4 characters, e.g. "abc" keeps it off and "abcd" enables
        // it.
        BoutonKP(when {
            envoi.value -> "Connexion à Komia…"
            relie -> "Mettre à jour"
            else -> "Relier Komia"
        }, enabled = !(envoi.value || email.value.isBlank() || mdp.value.length < 4), onClick = {
            portee.launch {
                // L'envoi, les choix d'établissement et l'état relu : komiaRelier.
                komiaRelier(rid, envoi, message, reussi, email, mdp, choix, shopId, etat)
            }
        })
        // Nothing is shown while message is null; otherwise it is green when reussi is true and
        // red when it is false.
        message.value?.let {
            Text(it, color = if (reussi.value) Palette.vert else Palette.rouge, fontSize = 13.sp) }
        Text("Les identifiants que tu utilises sur app.komia.io. Ils sont vérifiés auprès de " +
                "Komia puis gardés chiffrés sur notre serveur, jamais réaffichés. Rythme Resto " +
                "lit seulement le planning (heures et coût du personnel) toutes les 10 minutes " +
                "et calcule la masse salariale sur le chiffre d'affaires hors taxes, comme Komia.",
                color = KP.gris, fontSize = 12.sp)
    }
}
