/*
 * Shows a restaurant's till link from one load per restaurant id, on the caisse endpoint. The
 * loaded state feeds the status block, which names tills through NOMS_CAISSES. It also decides
 * whether the webhook block appears, when a "webhookUrl" is present, and which title the form
 * gets. The form's callback replaces etat with its returned JSON, so the screen updates without
 * another load. LigneEtat draws one linked or unlinked row.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Noms des caisses, d'après l'identifiant que rend le serveur. */
internal val NOMS_CAISSES = mapOf("zelty" to "Zelty", "innovorder" to "Innovorder")

/** Caisse du restaurant [r] : état des liaisons (ventes, attente), adresse du webhook Zelty, formulaire de liaison. */
@Composable
fun CaisseView(r: JSONObject) {
    val rid = r.optString("id")
    val ctx = LocalContext.current
    val etat = remember { mutableStateOf<JSONObject?>(null) }
    // The effect runs again only when rid changes. A failure stores null silently, without an
    // error message.
    LaunchedEffect(rid) { etat.value = try { Api.obj("api/manager/restaurants/$rid/caisse") } catch (_: Exception) { null } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        BlocKP("État") { CaisseViewStatusContent(etat, NOMS_CAISSES)(this) }
        // The webhook block appears only when the server returns a "webhookUrl".
        etat.value?.s("webhookUrl")?.let { BlocKP("Ventes en direct") { CaisseViewWebhookContent(it, ctx)(this) } }
        // The title depends on whether the state already has "ventes".
        BlocKP(if (etat.value?.o("ventes") != null) "Changer de caisse" else "Relier la caisse") {
            // The form hands back the new state, which replaces etat directly.
            Column(Modifier.padding(16.dp)) { FormulaireCaisse(r) { etat.value = it } }
        }
    }
}

/** Une liaison : reliée et en ordre (coche verte) ou non (alerte), avec sa caisse et le message du serveur. */
@Composable
internal fun LigneEtat(titre: String, valeur: String?, ok: Boolean, message: String?) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // A linked row gets a green check and an unlinked one an orange warning.
        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Warning, null, tint = if (ok) Palette.vert else Palette.orange)
        Column(Modifier.weight(1f)) {
            Text(titre, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A null valeur reads "Pas reliée".
            Text(valeur ?: "Pas reliée", color = KP.gris, fontSize = 13.sp)
            // The server message turns orange when the link is not in order.
            message?.let { Text(it, color = if (ok) KP.gris else Palette.orange, fontSize = 12.sp) }
        }
    }
}
