/*
 * Lets a manager link a till to the restaurant account. Each form field is remembered as a
 * MutableState, and the UI edits it through a delegated var. relier launches
 * formulaireCaisseRelier with the state holders themselves, so the same values the user edits are
 * the ones that call works with. The Zelty or Innovorder fields show according to type. A list in
 * choix lets the user pick a restaurant and retry, and sansId decides whether the button is
 * enabled.
 */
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
    // Each field keeps both its holder and a delegated var over it, so the composable and
    // formulaireCaisseRelier read and write the same state. The till type starts as "zelty".
    val typeE = remember { mutableStateOf("zelty") }; var type by typeE
    val cleE = remember { mutableStateOf("") }; var cle by cleE
    val emailE = remember { mutableStateOf("") }; var email by emailE
    val motDePasseE = remember { mutableStateOf("") }; var motDePasse by motDePasseE
    val identifiantKdsE = remember { mutableStateOf("") }; var identifiantKds by identifiantKdsE
    val motDePasseKdsE = remember { mutableStateOf("") }; var motDePasseKds by motDePasseKdsE
    val numeroE = remember { mutableStateOf("") }; var numero by numeroE
    val enCoursE = remember { mutableStateOf(false) }; var enCours by enCoursE
    val erreurE = remember { mutableStateOf<String?>(null) }; var erreur by erreurE
    val relieE = remember { mutableStateOf(false) }; var relie by relieE
    // While choix is null, any error text is shown under the fields. Once it holds a list, the
    // list is shown in place of the error.
    val choixE = remember { mutableStateOf<List<JSONObject>?>(null) }; var choix by choixE
    // The restaurant number field shows when the till asked for it or one is already typed.
    val aide = erreur?.contains("numéro") == true
        || (numero.isNotEmpty() && choix == null)
    val scope = rememberCoroutineScope()

    // Non-managers see only this message. The check comes after the remembered states, so those
    // states are created whatever the role.
    if (s(restaurant, "role") != "manager") {
        Text("Seul le gérant peut relier la caisse.", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        return
    }

    // Checks the credentials with the till, then saves the link on the restaurant: formulaireCaisseRelier sends
    // them, keeps them while the till asks which restaurant, and hands the till's state to apres.
    fun relier() {
        scope.launch {
            formulaireCaisseRelier(restaurant, apres, enCoursE, erreurE, relieE, choixE, numeroE, typeE, cleE, emailE,
                motDePasseE, identifiantKdsE, motDePasseKdsE)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Switching type does not clear the other till's fields. They stay in state and are still
        // passed to relier.
        Segments(
            listOf("zelty" to "Zelty", "innovorder" to "Innovorder"),
            type,
            { type = it }
        )
        if (type == "zelty") {
            ChampKP(cle, { cle = it }, "Clé API Zelty", motDePasse = true)
            // Example: with numero "6262" typed and choix null, aide is true and this field shows.
            // Once choix holds a list, it hides again unless the error mentions "numéro".
            if (aide) {
                ChampKP(numero, { numero = it }, "Numéro du restaurant dans Zelty")
            }
            Text("Zelty → Réglages → Clés API : une clé qui lit les commandes. Elle sert aux statistiques et à l'attente.", color = KP.gris, fontSize = 12.sp)
        } else {
            Text("Ventes (statistiques)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            ChampKP(email, { email = it }, "E-mail du compte de gestion", options = KeyboardOptions(keyboardType = KeyboardType.Email))
            ChampKP(motDePasse, { motDePasse = it }, "Mot de passe du compte de gestion", motDePasse = true)
            // When attente is true, the kitchen-screen fields are hidden but keep whatever they
            // held. sansId then depends on them only if they were typed earlier.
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
        // Because of the elvis operator below, the error text is shown only when no restaurant
        // list is pending.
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
                    // The same id shown here becomes numero when the row is tapped.
                    Text("n° ${item.optString("id")}", color = KP.gris, fontSize = 13.sp)
                }
            }
        } ?: erreur?.let { Text(it, color = Palette.rouge, fontSize = 13.sp) }
        // This confirmation is independent of choix and erreur, so it can appear together with
        // either of them.
        if (relie) Text("Caisse reliée.", color = Palette.vert, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Zelty needs a key of at least 16 characters. Innovorder needs one complete pair,
        // management or kitchen screen: e-mail and password filled with both kitchen fields empty
        // still enables the button.
        val sansId = if (type == "zelty") cle.length < 16
            else (email.isEmpty() || motDePasse.isEmpty())
                && (identifiantKds.isEmpty() || motDePasseKds.isEmpty())
        // Example for Innovorder: e-mail filled with an empty password makes the management pair
        // incomplete. If both kitchen fields are filled, sansId is false and the button is
        // enabled. For Zelty, a 15-character key keeps it disabled and 16 characters enable it.
        BoutonKP(
            if (enCours) "Vérification…" else "Relier",
            enabled = !(enCours || sansId),
            onClick = { relier() }
        )
        Text("Les identifiants sont vérifiés auprès de la caisse puis gardés chiffrés sur le serveur ; ils ne sont jamais réaffichés.", color = KP.gris, fontSize = 12.sp)
    }
}
