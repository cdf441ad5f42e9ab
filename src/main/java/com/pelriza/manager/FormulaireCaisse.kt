package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Form that links a till system (Zelty or Innovorder) to the restaurant account.
@Composable
fun FormulaireCaisse(
    restaurant: JSONObject, attente: Boolean = false, apres: (JSONObject) -> Unit
) {
    var type by remember { mutableStateOf("zelty") }
    var cle by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var identifiantKds by remember { mutableStateOf("") }
    var motDePasseKds by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var enCours by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var relie by remember { mutableStateOf(false) }
    var choix by remember { mutableStateOf<List<JSONObject>?>(null) }
    // The restaurant number field shows when the till asked for it or one is already typed.
    val aide = erreur?.contains("numéro") == true
        || (numero.isNotEmpty() && choix == null)
    val scope = rememberCoroutineScope()

    if (s(restaurant, "role") != "manager") {
        Text("Seul le gérant peut relier la caisse.", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        return
    }

    // Checks the credentials with the till, then saves the link on the restaurant.
    fun relier() {
        enCours = true
        erreur = null
        // Earlier success and choices are cleared before the retry, so stale results do not show
        // during the check.
        relie = false
        choix = null
        scope.launch {
            try {
                relie = if (type == "zelty") {
                    // An empty number is sent as null.
                    val nom = relierCaisse(restaurant, mapOf("provider" to "zelty", "apiKey" to cle, "restaurantRef" to numero.ifEmpty { null }))
                    // The key is cleared only on success. After a failure it stays, so picking a
                    // restaurant from the list can retry with it.
                    cle = ""
                    // The restaurant object is changed in place and then passed on. The Innovorder
                    // branch also stores its name under "zelty_name".
                    apres(restaurant.apply { put("pos_type", "zelty"); put("is_linked", true); put("zelty_name", nom) })
                    true
                } else {
                    // An empty kitchen-screen identifier or password falls back to the management
                    // one, so a single account can be used for both.
                    val identifiant = identifiantKds.ifEmpty { email }
                    val mot = motDePasseKds.ifEmpty { motDePasse }
                    val nom = relierCaisse(restaurant, mapOf("provider" to "innovorder", "email" to email, "password" to motDePasse,
                        "kdsEmail" to identifiant, "kdsPassword" to mot, "restaurantRef" to numero.ifEmpty { null }))
                    // In waiting mode the kitchen-screen fields are not shown, so only the
                    // management password is cleared.
                    if (attente) motDePasse = "" else { motDePasse = ""; motDePasseKds = "" }
                    apres(restaurant.apply {
                        put("pos_type", "innovorder"); put("is_linked", true)
                        // True only when a separate kitchen-screen identifier was typed. The
                        // e-mail fallback does not count.
                        put("zelty_name", nom); put("has_innovorder_kds", identifiantKds.isNotEmpty())
                    })
                    true
                }
            } catch (erf: Throwable) {
                erreur = erf.message
                // A failed link can carry a "choices" list of restaurants; while it is set, it
                // replaces the error text below.
                choix = (erf as? ChoixCaisse)?.choix
            } finally {
                // Runs on failure too, so the button always comes back.
                enCours = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Segments(
            listOf("zelty" to "Zelty", "innovorder" to "Innovorder"),
            type,
            { type = it }
        )
        if (type == "zelty") {
            ChampKP(cle, { cle = it }, "Clé API Zelty", motDePasse = true)
            if (aide) {
                ChampKP(numero, { numero = it }, "Numéro du restaurant dans Zelty")
            }
            Text("Zelty → Réglages → Clés API : une clé qui lit les commandes. Elle sert aux statistiques et à l'attente.", color = KP.gris, fontSize = 12.sp)
        } else {
            Text("Ventes (statistiques)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            ChampKP(email, { email = it }, "E-mail du compte de gestion", options = KeyboardOptions(keyboardType = KeyboardType.Email))
            ChampKP(motDePasse, { motDePasse = it }, "Mot de passe du compte de gestion", motDePasse = true)
            if (!attente) {
                Text("Attente", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                ChampKP(identifiantKds, { identifiantKds = it }, "Identifiant de l'écran de cuisine (ex. kds.6262@caisse.example)")
                ChampKP(motDePasseKds, { motDePasseKds = it }, "Mot de passe de l'écran de cuisine", motDePasse = true)
            }
            if (aide) {
                ChampKP(numero, { numero = it }, "Numéro du restaurant (ex. 6262)")
            }
            Text("Innovorder a deux comptes : celui de gestion (back-office) lit les ventes, celui de l'écran de cuisine lit l'attente. Tu peux n'en mettre qu'un.", color = KP.gris, fontSize = 12.sp)
        }
        choix?.let { liste ->
            Text("Ce compte gère plusieurs restaurants : touche le tien.", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            for (item in liste) {
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KP.fond)
                        .clickable(enabled = !enCours) {
                            // The chosen id becomes the restaurant number and the link is retried
                            // with it. Clicks are disabled while a check runs, so a second request
                            // cannot start.
                            numero = item.optString("id")
                            relier()
                        }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(item.optString("nom"), fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Text("n° ${item.optString("id")}", color = KP.gris, fontSize = 13.sp)
                }
            }
        } ?: erreur?.let { Text(it, color = Palette.rouge, fontSize = 13.sp) }
        if (relie) Text("Caisse reliée.", color = Palette.vert, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Zelty needs a key of at least 16 characters. Innovorder needs one complete pair,
        // management or kitchen screen: e-mail and password filled with both kitchen fields empty
        // still enables the button.
        val sansId = if (type == "zelty") cle.length < 16
            else (email.isEmpty() || motDePasse.isEmpty())
                && (identifiantKds.isEmpty() || motDePasseKds.isEmpty())
        BoutonKP(
            if (enCours) "Vérification…" else "Relier",
            enabled = !(enCours || sansId),
            onClick = { relier() }
        )
        Text("Les identifiants sont vérifiés auprès de la caisse puis gardés chiffrés sur le serveur ; ils ne sont jamais réaffichés.", color = KP.gris, fontSize = 12.sp)
    }
}

/** Le compte de caisse gère plusieurs restaurants : la liste « choix » attend que l'utilisateur choisisse. */
private class ChoixCaisse(val choix: List<JSONObject>) : Exception("Choisis ton restaurant.")

/** Relie la caisse par la route du restaurant ; rend le nom du restaurant côté caisse. */
private suspend fun relierCaisse(restaurant: JSONObject, corps: Map<String, Any?>): String {
    val rep = Api.obj("api/manager/restaurants/${restaurant.optString("id")}/caisse", "POST", corps)
    rep.a("choix").objets().takeIf { it.isNotEmpty() }?.let { throw ChoixCaisse(it) }
    rep.s("error")?.let { throw ApiErreur(it) }
    return rep.s("nom") ?: ""
}
