/*
 * Shows two Compose screens built on JSON answers from the server. The first is a card for one
 * month. It checks that a payroll figure was entered for that month, fetches an analysis, and
 * turns its revenue-per-employee ratio into a coloured amount, a progress bar, a verdict and a
 * list of medals. The second is the Komia access tab. It loads the link status, posts the e-mail
 * and password (and a team once the server asks for one), and removes the link after a
 * confirmation. Each screen keeps its own remembered state and changes it only from its coroutines
 * and click handlers.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The month's payroll map, looked up with moisKey, decides the first branch before the fetched
 * analysis is looked at, and onDesynchro is handed unchanged to the button at the bottom.
 */
@Composable
private fun CarteCaSalarie(
    apiBase: String, accessToken: String,
    annee: Int, mois: Int,
    masseSalariale: Map<String, Double>,
    onDesynchro: () -> Unit
) {
    // Ratio CA/salarié fourni par l'API.
    var analyse by remember(annee, mois) { mutableStateOf<JSONObject?>(null) }
    // Keyed on year and month, so changing month cancels the running request and starts a new one,
    // while the remember above resets analyse to null for the new month.
    LaunchedEffect(annee, mois) {
        // Any exception, from the network or from JSON parsing, leaves analyse null, which shows
        // the "enter a salary" message instead of an error.
        try {
            val analyseRaw = withContext(Dispatchers.IO) {
                // The blocking fetch runs on the IO dispatcher so it stays off the main thread.
                Api.brut("", url = "$apiBase/statistiques/analyse?annee=$annee&mois=$mois")
            }
            analyse = JSONObject(analyseRaw)
        } catch (e: Exception) {
            analyse = null
        }
    }

    // For 2024 and 3 the key is "2024-03". A missing entry hides the ratio even when the analysis
    // loaded.
    val masse = masseSalariale[moisKey(annee, mois)]
    Card(shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text("CA RESTAURANT/PERSONNEL", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
            Spacer(Modifier.height(8.dp))
            // Copied to a local val so the null checks below smart-cast, which the delegated state
            // property does not allow.
            val a = analyse
            if (masse == null) {
                Text("Saisis la masse salariale du mois ci-dessus pour calculer le CA par salarié.",
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f))
            } else if (a == null || a.optBoolean("masseSalarialeZero", false)) {
                Text("Renseigne un salaire (les saisies d'heures ne suffisent pas) pour calculer.",
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f))
            } else if (a.optDouble("nbSalaries", 0.0) <= 0) {
                Text("Ajoute au moins un salarié avec un salaire net pour calculer.",
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f))
            } else {
                // An absent ratio reads as 0.0, which falls to the last colour and the alert
                // message.
                val ratio = a.optDouble("ratioCAparSalarie", 0.0)
                // Seuils : au-dessus de 6 vert, de 4 à 6 orange, sinon rouge.
                val vert = ratio > 6
                // vert is strict, so exactly 6 is orange, and 4 is orange too; 3.9 gets the third
                // colour.
                val orange = ratio in 4.0..6.0
                val couleur = when {
                    vert -> Palette.vert
                    orange -> Palette.orange
                    else -> Color(0xFFEF4444)
                }
                Text("${virgule(ratio, 2)} €",
                    fontSize = 26.sp, fontWeight = FontWeight.Bold, color = couleur)
                Spacer(Modifier.height(6.dp))
                // The bar is full at 12: ratio 6 gives 0.5, 15 is clamped to 1.0, and a negative
                // ratio gives 0.
                val horizon = 12.0
                val progression = (ratio / horizon).coerceIn(0.0, 1.0).toFloat()
                LinearProgressIndicator(progress = { progression }, color = couleur,
                    trackColor = couleur.copy(alpha = 0.25f),
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)))
                Spacer(Modifier.height(6.dp))
                // Uses the same two flags as the colour, so the verdict text always matches the
                // colour shown.
                val message = when {
                    vert -> "Situation saine (seuil : 6 €). Vous avez de la marge."
                    orange -> "Vigilance : CA faible par rapport à la masse salariale. Optimisez les plannings."
                    else -> "Alerte : Votre masse salariale est trop élevée par rapport au chiffre d'affaires réalisé."
                }
                Text(message, fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f))
                Spacer(Modifier.height(6.dp))
                // Revenue goes to cents before euros(): 1234.567 becomes 123457. Coverage is
                // multiplied by 100, so 0.4567 is passed as 45.67 with 2 decimals.
                Text("CA ${euros(Math.round(a.optDouble("ca", 0.0) * 100).toInt())} × ${a.optInt("nbSalaries", 0)} salariés – Couverture : ${virgule(a.optDouble("couverture", 0.0) * 100, 2)} %",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.75f))
            }
            // Médailles renvoyées par l'API avec l'analyse.
            val medailles = a?.optJSONArray("medailles")
            if (medailles != null && medailles.length() > 0) {
                Spacer(Modifier.height(10.dp))
                Text("Médailles : ", fontSize = 12.sp, color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold)
                for (i in 0 until medailles.length()) {
                    val m = medailles.getJSONObject(i)
                    // Only a statut of exactly "REUSSI" counts as achieved; any other or missing
                    // status gives the dimmed card and normal weight.
                    val reussie = m.optString("statut") == "REUSSI"
                    Card(shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.padding(top = 4.dp),
                        colors = CardDefaults.cardColors(if (reussie) Palette.vert
                            else MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.55f))) {
                        // A medal without an emoji falls back to the default one, and a missing
                        // label gives empty text.
                        Text("${m.optString("emoji", "🏅")} ${m.optString("label")}",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            fontSize = 12.sp, fontWeight = if (reussie) FontWeight.Bold else FontWeight.Normal,
                            color = if (reussie) Color.White else MaterialTheme.colorScheme.onErrorContainer)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Calls onDesynchro directly; this card asks for no confirmation itself.
            Button(onClick = onDesynchro,
                colors = ButtonDefaults.outlinedButtonColors(),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
                Text("🔓 Désynchroniser Caisse&GO (supprime la clé API)", fontSize = 12.sp)
            }
        }
    }
}
/** Clé d'un mois dans la masse salariale saisie : « 2024-03 ». */
private fun moisKey(annee: Int, mois: Int) = "%04d-%02d".format(annee, mois)

/** Schéma déclaratif d'un champ de formulaire métier. */
data class ChampCreation(val key: String, val label: String, val numerique: Boolean = false,
                         val obligatoire: Boolean = false, val optionsId: String? = null,
                         val optionsEndpoint: String? = null, val optionsLabel: String? = null,
                         val defaut: String? = null, val visible: (Map<String, String>) -> Boolean = { true },
                         val motDePasse: Boolean = false, val aide: String? = null)

/** Onglet Komia : état de la liaison, identifiants du compte et retrait de l'accès. Même travail que KomiaView
 *  (KomiaView.kt), que la ligne « Masse salariale » ouvre ; renommée pour que les deux tiennent. */
@Composable
fun KomiaViewAcces(rid: String) {
    // Null means either not loaded yet or a failed fetch; both give the same loading text.
    var etat by remember { mutableStateOf<JSONObject?>(null) }
    var email by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    // Filled only when a POST answers with a team list instead of a link, and emptied again on
    // success.
    var equipes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The chosen team is kept across attempts and sent with each later POST.
    var equipeId by remember { mutableStateOf<String?>(null) }
    // True while a POST runs; it disables the link button so the request cannot be sent twice.
    var action by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var motDePasseVisible by remember { mutableStateOf(false) }
    var confirmerRetrait by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reloads the status whenever rid changes; any failure leaves etat null.
    LaunchedEffect(rid) {
        etat = try {
            withContext(Dispatchers.IO) { Api.obj("api/manager/restaurants/$rid/komia") }
        } catch (e: Exception) { null }
    }

    // Linked only when the status has relie set to true, so null or a missing field counts as not
    // linked.
    val relie = etat?.optBoolean("relie") == true
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        BlocKP("État") {
            // relie is tested first, so a loaded, unlinked status reaches the last branch, and
            // only null shows the loading text.
            when {
                relie -> Text("✅ Relié à Komia", fontWeight = FontWeight.Bold, color = Color(0xFF0E9F6E))
                etat == null -> Text("Chargement…")
                else -> Text("❌ Non relié à Komia", fontWeight = FontWeight.Bold, color = Color(0xFFF59E0B))
            }
        }
        BlocKP(if (relie) "Changer d'identifiants" else "Ton compte Komia") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(value = email, onValueChange = { email = it },
                    label = { Text("E-mail Komia") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = motDePasse, onValueChange = { motDePasse = it },
                    label = { Text("Mot de passe") }, singleLine = true,
                    visualTransformation = if (motDePasseVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { motDePasseVisible = !motDePasseVisible }) {
                            Text(if (motDePasseVisible) "Masquer" else "Afficher")
                        }
                    },
                    modifier = Modifier.fillMaxWidth())
                // Plusieurs équipes proposées par Komia : l'utilisateur choisit la sienne.
                equipes.forEach { equipe ->
                    val id = equipe.optString("id")
                    // Highlights the team whose id matches the stored choice; clicking another
                    // replaces it.
                    val choisie = id == equipeId
                    Button(onClick = { equipeId = id }, modifier = Modifier.fillMaxWidth(),
                        colors = if (choisie) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors()) {
                        Text(equipe.optString("nom", id))
                    }
                }
                // Launched in the composition's scope, so the request is cancelled if the tab
                // leaves composition.
                Button(onClick = {
                    scope.launch {
                        action = true; msg = null
                        try {
                            // The e-mail is trimmed but the password is sent unchanged; equipeId
                            // is added only once a team was picked.
                            val corps = mutableMapOf<String, Any?>("email" to email.trim(), "motDePasse" to motDePasse)
                            equipeId?.let { corps["equipeId"] = it }
                            val resultat = Api.obj("api/manager/restaurants/$rid/komia", "POST", corps)
                            val liste = resultat.optJSONArray("equipes")
                            // A linked answer becomes the new status and clears the teams and the
                            // password. A team list asks for a choice and another press. An answer
                            // with neither leaves msg null, so nothing is shown.
                            if (resultat.optBoolean("relie")) {
                                etat = resultat
                                equipes = emptyList()
                                motDePasse = ""
                                msg = "✅ Liaison réussie"
                            } else if (liste != null) {
                                equipes = (0 until liste.length()).map { liste.getJSONObject(it) }
                                msg = "Choisis ton équipe Komia."
                            }
                        } catch (e: Exception) { msg = "Échec : ${e.message}" }
                        // Runs after both the success and the failure paths, so the button is
                        // always enabled again.
                        action = false
                    }
                }, enabled = !action && email.isNotBlank() && motDePasse.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()) {
                    Text(if (relie) "Mettre à jour" else "🔗 Relier")
                }
                msg?.let {
                    // The colour depends only on the text prefix, so any message starting "Échec"
                    // shows in the failure colours.
                    val ko = it.startsWith("Échec")
                    Card(colors = CardDefaults.cardColors(containerColor = if (ko) Color(0xFFFEE2E2) else Color(0xFFD1FAE5))) {
                        Text(it, modifier = Modifier.padding(12.dp),
                            color = if (ko) Color(0xFFB91C1C) else Color(0xFF065F46), fontSize = 13.sp)
                    }
                }
            }
        }
        // The removal block exists only while linked, and confirmerRetrait is set only from this
        // button.
        if (relie) {
            BlocKP(null) {
                Button(onClick = { confirmerRetrait = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                    Text("🔓 Retirer l'accès à Komia")
                }
            }
        }
    }
    if (confirmerRetrait) {
        // The first lambda only clears confirmerRetrait; the second starts the removal.
        Confirmer("Retirer l'accès à Komia ? La masse salariale ne sera plus mise à jour.",
            "Retirer", { confirmerRetrait = false }, {
                scope.launch {
                    try {
                        // If the DELETE throws, the reload is skipped and etat keeps its linked
                        // value, so the tab still shows the account as linked.
                        Api.obj("api/manager/restaurants/$rid/komia", "DELETE")
                        // The status is fetched again rather than set by hand, so relie reflects
                        // what the server now reports.
                        etat = withContext(Dispatchers.IO) { Api.obj("api/manager/restaurants/$rid/komia") }
                        msg = "Accès à Komia retiré."
                    } catch (e: Exception) { msg = "Échec : ${e.message}" }
                }
            })
    }
}
