/*
 * Drives sign-in as a small step machine kept in Compose state, then offers a restaurant-creation
 * form once an account exists. ConnexionEcran moves a string step from e-mail entry to either
 * password or emailed-code entry. A verified code then either opens a session directly or leads to
 * choosing a new password. Both local launchers run their Api calls in coroutines from the
 * composition scope and raise the busy flag around them. On every recomposition the step picks the
 * field, subtitle, button label and validity rule shown. CreerRestaurant collects three text
 * fields and delegates the save to creerRestaurantSave by handing over the raw state holders.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun ConnexionEcran(quandConnecte: () -> Unit) {
    // Only "email", "mdp" and "code" are matched by name. The only other value ever assigned is
    // "nouveau", which falls into every else branch and is treated there as the new-password step.
    var etape by remember { mutableStateOf("email") } // email | code | nouveau | mdp
    var mail by remember { mutableStateOf("") }
    var mdp by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var ticket by remember { mutableStateOf("") } // jeton renvoyé par la vérification du code
    // Set only by oublie. When true, a verified code opens a session directly. Otherwise the code
    // leads to the "nouveau" step. It is reset when the user returns to the e-mail step.
    var parCode by remember { mutableStateOf(false) } // le code ouvre une session
    // Taken from the second value returned by Api.demarrer. It only changes the subtitles and the
    // final button label.
    var creation by remember { mutableStateOf(false) }
    var occupe by remember { mutableStateOf(false) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Acts on the current step. Each step change happens after its awaited call returns, so a
    // failure leaves etape unchanged and the catch block still sees the step that failed.
    fun suivant(adresse: String) = scope.launch {
        occupe = true; erreur = null; info = null
        try {
            when (etape) {
                "email" -> {
                    val res = Api.demarrer(adresse)
                    creation = res.second
                    // Any first value other than "password" leads to code entry.
                    etape = if (res.first == "password") "mdp" else "code"
                }
                "mdp" -> { Api.connexion(adresse, mdp); quandConnecte() }
                "code" -> {
                    // Only digits are sent, so a pasted "123 456" becomes "123456".
                    val token = Api.verifierCode(adresse, code.filter { ch -> ch.isDigit() })
                    // The password field is emptied so the new-password step starts blank, since
                    // mdp backs both password steps.
                    ticket = token; mdp = ""
                    if (parCode) { Api.connexionParCode(ticket); quandConnecte() }
                    else etape = "nouveau"
                }
                else -> { Api.choisirMotDePasse(ticket, mdp); quandConnecte() }
            }
        } catch (e: Exception) {
            // Messages du serveur reconnus : on vide le champ fautif et on reformule.
            var msg = e.message ?: ""
            // Recognition is a substring match on the exception message. Unrecognised messages are
            // shown as they are, and a null message becomes an empty error text.
            if (etape == "mdp" && msg.contains("mot de passe incorrect")) {
                mdp = ""
                msg = "Mauvais mot de passe. Réessaie, ou reçois un code par e-mail."
            } else if (etape == "code" && msg.contains("code")) {
                code = ""
                msg = "Code incorrect ou expiré. Vérifie le dernier e-mail reçu, ou renvoie un code."
            }
            erreur = msg
        } finally { occupe = false }
    }

    // connexion chooses whether the emailed code will log in (true) or lead to choosing a new
    // password (false). Both paths call Api.motDePasseOublie and land on the code step with a
    // cleared field.
    fun oublie(adresse: String, connexion: Boolean) = scope.launch {
        occupe = true; erreur = null
        try {
            Api.motDePasseOublie(adresse)
            code = ""; parCode = connexion; etape = "code"
            info = if (connexion) "Code envoyé à $adresse. Entre-le pour te connecter."
                   else "Code envoyé. Il permet de choisir un nouveau mot de passe."
        } catch (e: Exception) { erreur = e.message }
        finally { occupe = false }
    }

    // Normalised address used for validation, for every Api call and for the label under the
    // subtitle. mail itself keeps the raw input so editing is not disturbed.
    val m = mail.trim().lowercase()
    val valide = when (etape) {
        "email" -> m.contains("@") && m.contains(".")
        "mdp" -> mdp.isNotEmpty()
        "code" -> code.filter { ch -> ch.isDigit() }.length == 6
        else -> mdp.length >= 8
    }
    val sousTitre = when (etape) {
        "email" -> "Entre ton e-mail pour te connecter ou créer ton compte. Si tu as été invité, utilise l'adresse qui a reçu l'invitation."
        "mdp" -> "Bon retour !"
        "code" -> if (creation) "Bienvenue ! Pour créer ton compte, entre le code qui vient d'être envoyé à cette adresse (regarde aussi dans les indésirables)." else "Un code vient d'être envoyé à cette adresse. Si ce n'est pas la bonne, touche « Changer d'adresse » en haut."
        else -> if (creation) "Dernière étape : choisis ton mot de passe." else "Choisis ton mot de passe."
    }
    val libelle = if (occupe) "…" else when (etape) {
        "email" -> "Continuer"; "mdp" -> "Se connecter"
        "code" -> "Vérifier"; else -> if (creation) "Créer mon compte" else "Valider"
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = maxOf(24, (LocalConfiguration.current.screenWidthDp - 460) / 2).dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Retour à la saisie de l'adresse
        if (etape != "email") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Also clears parCode, so a later code flow starts in new-password mode unless oublie
            // sets it again. mail is kept so the address can be corrected.
            TextButton(onClick = { etape = "email"; erreur = null; info = null; mdp = ""; code = ""; parCode = false }) { Text("← Changer d'adresse") }
        }
        Spacer(Modifier.height(if (etape == "email") 60.dp else 20.dp))
        IconeKP(Icons.Default.Restaurant, Palette.vert, taille = 72)
        Text("Kitchen Pulse", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(sousTitre, color = KP.gris, textAlign = TextAlign.Center)
        if (etape != "email") Text(m, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

        when (etape) {
            "email" -> ChampKP(mail, { mail = it }, "Adresse e-mail", options = KeyboardOptions(keyboardType = KeyboardType.Email))
            "code" -> ChampKP(code, { code = it }, "Code à 6 chiffres", options = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
            "mdp" -> ChampKP(mdp, { mdp = it }, "Mot de passe", options = KeyboardOptions(keyboardType = KeyboardType.Password), motDePasse = true)
            else -> ChampKP(mdp, { mdp = it }, "Nouveau mot de passe (8 caractères minimum)", options = KeyboardOptions(keyboardType = KeyboardType.Password), motDePasse = true)
        }
        erreur?.let { Text(it, color = Palette.rouge, fontSize = 14.sp, textAlign = TextAlign.Center) }
        info?.let { Text(it, color = KP.gris, fontSize = 14.sp, textAlign = TextAlign.Center) }
        // Disabled while a call runs, which keeps a second suivant from being launched over the
        // same state.
        BoutonKP(libelle, enabled = valide && !occupe) { suivant(m) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (etape == "mdp") TextButton(onClick = { oublie(m, true) }) { Text("Recevoir un code par e-mail") }
            if (etape == "mdp") TextButton(onClick = { oublie(m, false) }) { Text("Mot de passe oublié") }
            // Resends with the current parCode so the new code keeps the purpose chosen earlier.
            if (etape == "code") TextButton(onClick = { oublie(m, parCode) }) { Text("Renvoyer le code") }
        }
    }
}

@Composable
fun CreerRestaurant(cree: () -> Unit, deconnecter: () -> Unit) {
    // Index 0 holds the first name, 1 the restaurant name and 2 the city. The delegated properties
    // below read and write these same holders.
    val etats = remember { listOf(mutableStateOf(""), mutableStateOf(""), mutableStateOf("")) }
    var prenom by etats[0]
    var nom by etats[1]
    var ville by etats[2]
    // Kept as holders rather than delegated vars so they can be passed on and written by the save
    // helper.
    val occupeEtat = remember { mutableStateOf(false) }
    val erreurEtat = remember { mutableStateOf<String?>(null) }
    val occupe by occupeEtat
    val erreur by erreurEtat
    val scope = rememberCoroutineScope()
    // The text holders are passed in the order restaurant name, city, first name, which differs
    // from their order in etats.
    fun creer() = scope.launch { creerRestaurantSave(cree, occupeEtat, erreurEtat, etats[1], etats[2], etats[0]) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = maxOf(24, (LocalConfiguration.current.screenWidthDp - 460) / 2).dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        IconeKP(Icons.Default.Restaurant, Palette.vert, taille = 72)
        Text("Crée ton restaurant", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Ton compte est prêt. Donne le nom de ton restaurant : tu en seras le gérant, avec l'essai gratuit. Tu relieras ta caisse et ta fiche Google juste après.", color = KP.gris, textAlign = TextAlign.Center)
        ChampKP(prenom, { prenom = it }, "Ton prénom")
        ChampKP(nom, { nom = it }, "Nom du restaurant")
        ChampKP(ville, { ville = it }, "Ville")
        erreur?.let { Text(it, color = Palette.rouge, fontSize = 14.sp, textAlign = TextAlign.Center) }
        // The trimmed restaurant name must have at least two characters, so " A " keeps the button
        // disabled. First name and city are not checked.
        BoutonKP(if (occupe) "…" else "Créer mon restaurant", enabled = nom.trim().length >= 2 && !occupe) { creer() }
        Text(
            "Ton gérant t'a invité ? Il doit t'inviter avec cette adresse e-mail, puis reconnecte-toi.",
            color = KP.gris, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        // Calls the caller's deconnecter callback directly, with no local state reset.
        TextButton(onClick = deconnecter) { Text("Changer d'adresse e-mail") }
    }
}
