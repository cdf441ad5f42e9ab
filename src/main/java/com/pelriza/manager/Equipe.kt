/*
 * Team management screens for one restaurant: its accounts, its pending profiles, the logins of
 * its screens and the first names offered on the tablet, all fetched through Api by the restaurant
 * id. EquipeView loads members and profiles in one effect keyed on the restaurant id and a refresh
 * counter, and passes the members holder and that counter to the screens section so it can read
 * them. CompteView keeps the edited account in a state that majCompte replaces with whatever the
 * server returns. ProfilView edits identity fields first and shows the invitation and delete
 * blocks only once a profile object exists. Small helpers turn role keys into labels and colours,
 * derive a first name from an e-mail and turn typed dates into ISO text.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Droits d'un équipier (les onglets qu'il voit), dans l'ordre des interrupteurs de sa fiche. */
internal val DROITS = listOf("reserve", "livraison", "commandes", "ruptures", "avis", "menage", "messages")
/**
 * Keys are exactly the seven entries of DROITS; the list fixes the order, while this map only
 * supplies the label for each key.
 */
internal val LIBELLES_DROITS = mapOf(
    "reserve" to "Remplissage réserve", "livraison" to "Livraisons", "commandes" to "Commandes",
    "ruptures" to "Ruptures", "avis" to "Avis", "menage" to "Ménage", "messages" to "Messages",
)

/** Nom d'un rôle tel que l'appli l'affiche. */
internal fun titreRole(role: String): String = when (role) {
    "manager" -> "Manager"
    "gerant" -> "Gérant"
    "equipier" -> "Équipier"
    "resto" -> "Tablette"
    else -> role
}
/**
 * Both this extension and the top-level titreRole(String) would compile to a static
 * titreRole(String) in the same file class, so the distinct JVM name is needed to avoid a
 * signature clash.
 */
@JvmName("titreRoleDe")
internal fun String.titreRole(): String = titreRole(this)

/**
 * Every role other than the three named ones, including resto and any unknown string, falls back
 * to orange.
 */
internal fun couleurRole(role: String): Color = when (role) {
    "manager" -> Palette.violet
    "gerant" -> Palette.bleu
    "equipier" -> Palette.vert
    else -> Palette.orange
}

/** Prénom tiré d'une adresse e-mail : ce qui précède « @ », 1re lettre majuscule ("" sans adresse). */
internal fun prenom(email: String): String = email.substringBefore("@").replaceFirstChar { it.uppercase() }

/** Date tapée (« jj/mm/aaaa », ou déjà « aaaa-mm-jj ») en ISO ; null si vide ou illisible. */
internal fun dateIso(texte: String): String? = listOf("d/M/yyyy", "yyyy-MM-dd").firstNotNullOfOrNull { f ->
    try { LocalDate.parse(texte.trim(), DateTimeFormatter.ofPattern(f)).toString() } catch (_: Exception) { null }
}

/**
 * Both EquipeView and PrenomsEquipe read members through this call, and neither lets its exception
 * escape: each wraps it in try.
 */
internal suspend fun chargerMembres(rid: String): List<JSONObject> =
    Api.obj("api/manager/restaurants/$rid/members").a("membres").objets()

/** Équipe du restaurant [r] : comptes, profils en cours, identifiants des écrans, prénoms ; [tous] : les
 *  restaurants du compte (pour ajouter ou déplacer quelqu'un). */
@Composable
fun EquipeView(r: JSONObject, tous: List<JSONObject>) {
    val nav = LocalNav.current
    // optString yields an empty string when r has no id, so rid is never null.
    val rid = r.optString("id")
    // Kept as a MutableState holder rather than a delegated var because the holder itself is
    // handed to EquipeViewSection.
    val membres = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var profils by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Incrementing this counter is what forces a reload, because it is a key of the LaunchedEffect
    // below; the holder is passed on, not just its value.
    val rafraichir = remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    // A change of rid or of the counter cancels any load in progress and starts again. Members are
    // fetched before profiles, so if the profiles call fails the new members stay, the old
    // profiles remain and message shows the error.
    LaunchedEffect(rid, rafraichir.intValue) {
        try {
            membres.value = chargerMembres(rid)
            profils = Api.obj("api/manager/restaurants/$rid/profils").a("profils").objets()
            // The error is cleared only after both requests succeed.
            message = null
        } catch (e: Exception) { message = e.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        MessageErreur(message)
        // Tablet accounts (role resto) are kept out of this list but still reach the screens
        // section, which gets the unfiltered holder. The returned composable is invoked at once.
        BlocKP("Comptes") { EquipeRowContent(membres.value.filter { it.optString("role") != "resto" }, r, nav, tous, rid)() }
        // Les profils sans compte créé : invitation pas encore envoyée ou pas encore acceptée.
        val enCours = profils.filter { it.optString("statut") != "cree" }
        BlocKP("Profils") {
            // The function returned by EquipeRowsContent is called with the block's receiver.
            EquipeRowsContent(nav, r, tous, enCours)(this)
            // The separator appears only when at least one pending profile is listed above the
            // new-profile entry.
            if (enCours.isNotEmpty()) SeparateurKP()
            EquipeViewNouveauProfilColumn(nav, r, tous).run { invoke() }
        }
        BlocKP("Écrans du restaurant") { EquipeViewSection(nav, r, tous, rid, membres, rafraichir) }
        BlocKP("Prénoms sur la tablette") { EquipeViewPrenoms(r) }
    }
}

/** La même, ouverte avec le modèle du gérant (étapes de départ). */
@Composable
fun EquipeView(r: JSONObject, modele: ManagerModele) = EquipeView(r, modele.restos)

/** Écran d'un profil en cours, ouvert depuis sa ligne. */
internal fun EquipeDetailContent(r: JSONObject, tous: List<JSONObject>, p: JSONObject): @Composable () -> Unit =
    { EquipeViewProfilEditContent(r, tous, p)() }

/** Les prénoms que la tablette propose (« qui ? »), ceux des comptes du restaurant. */
@Composable
fun PrenomsEquipe(r: JSONObject) {
    // null covers both loading and a failed load, and both show the ellipsis.
    var prenoms by remember { mutableStateOf<List<String>?>(null) }
    // Keyed on the JSONObject r itself, so a different object for the same restaurant triggers a
    // new load.
    LaunchedEffect(r) {
        prenoms = try {
            // Blank and missing names are dropped, exact duplicates merged, then sorted. Example:
            // Zoé, Ali, Zoé and a blank gives "Ali, Zoé".
            chargerMembres(r.optString("id")).filter { it.optString("role") != "resto" }
                .mapNotNull { it.s("prenom")?.takeIf { p -> p.isNotBlank() } }.distinct().sorted()
        } catch (_: Exception) { null }
    }
    // The hint about changing a name in the account sheet is appended in all three cases.
    Text(
        when {
            // prenoms is a delegated var, so the compiler cannot smart-cast it after the null
            // check, hence the !! below.
            prenoms == null -> "…"
            prenoms!!.isEmpty() -> "Aucun prénom pour l'instant."
            else -> prenoms!!.joinToString(", ")
        } + "\nLe prénom de chacun se change dans sa fiche.",
        Modifier.padding(16.dp), fontSize = 15.sp
    )
}

/** Identifiants d'un écran du restaurant ([ecran] « devant » ou « cuisine ») : ses comptes tablette, ou leur
 *  création ; le mot de passe créé n'est montré qu'une fois. */
@Composable
fun EcranIdentifiants(
    rid: String, ecran: String, titre: String, sous: String, icone: ImageVector, couleur: Color,
    membres: List<JSONObject>, ouvrir: (JSONObject) -> Unit, rafraichir: Int, apres: () -> Unit,
) {
    // This scope belongs to the composable, so leaving it cancels a creation request still
    // running.
    val portee = rememberCoroutineScope()
    // The created login is held only in memory, per rid and ecran; changing either one, or leaving
    // the composable, loses the password shown once.
    var cree by remember(rid, ecran) { mutableStateOf<JSONObject?>(null) }
    // Keyed on the refresh counter, so each refresh starts with no error.
    var message by remember(rafraichir) { mutableStateOf<String?>(null) }
    LigneKP(titre, sous, icone, couleur, fleche = false)
    // One row per existing tablet account for this screen; tapping hands that account to ouvrir.
    for (m in membres) {
        SeparateurKP()
        LigneKP(m.optString("email"), "Identifiant de cet écran", Icons.Filled.Key, couleur, onClick = { ouvrir(m) })
    }
    // Shown from the POST response only; nothing here stores the password.
    cree?.let { c ->
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Identifiant : " + c.optString("email"), fontFamily = FontFamily.Monospace, fontSize = 14.sp)
            Text("Mot de passe : " + c.optString("motDePasse"), fontFamily = FontFamily.Monospace, fontSize = 14.sp)
            Text("À taper une fois sur la tablette : le mot de passe ne sera plus réaffiché.", color = KP.gris, fontSize = 12.sp)
        }
    }
    // The create button appears only while this screen has no account; once members arrive after a
    // refresh, the button and its error vanish while cree stays visible.
    if (membres.isEmpty()) {
        Column(Modifier.padding(16.dp)) {
            BoutonKP("Créer les identifiants", couleur) {
                portee.launch {
                    try {
                        // cree is set before apres runs, and apres runs only when the POST
                        // succeeds.
                        cree = Api.obj("api/manager/restaurants/$rid/ecrans", "POST", mapOf("ecran" to ecran))
                        apres()
                    } catch (e: Exception) { message = e.message }
                }
            }
            MessageErreur(message)
        }
    }
}

/** Fiche d'un compte [m] du restaurant [r] : infos, prénom, droits (équipier), ajout à un autre restaurant,
 *  déplacement, retrait ; [autres] : les autres restaurants que gère le compte connecté. */
@Composable
fun CompteView(r: JSONObject, autres: List<JSONObject>, m: JSONObject) {
    val nav = LocalNav.current
    val portee = rememberCoroutineScope()
    val rid = r.optString("id")
    // optInt gives 0 when the account has no userId.
    val uid = m.optInt("userId")
    // remember has no key, so a different m passed later is ignored; after that only server
    // replies from majCompte change the account.
    val mState = remember { mutableStateOf(m) }
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // null : pas de choix ouvert ; true : ajouter aussi ; false : déplacer.
    val choixResto = remember { mutableStateOf<Boolean?>(null) }
    val retrait = remember { mutableStateOf(false) }
    // Read from the latest account, so a role returned by the server reshapes the blocks below.
    val role = mState.value.s("role")
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        MessageErreur(message.value)
        info.value?.let { Text(it, color = Palette.vert, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp)) }
        BlocKP { CompteViewDetails(role, r, mState).run { Content() } }
        // Tablet accounts get no first-name block, and only team members (equipier) get the rights
        // block.
        if (role != "resto") BlocKP("Prénom") { CompteViewPrenomField(mState, portee, rid, uid, message, info).run { Content() } }
        if (role == "equipier") BlocKP("Droits") { CompteViewDroits(portee, rid, uid, mState, message) }
        BlocKP { CompteViewActions(autres, role ?: "", choixResto, retrait) }
    }
    // Each destination launches compteViewMove with garder: true keeps the account here and adds
    // it there, false moves it. Dismissing resets the choice to null.
    choixResto.value?.let { garder ->
        DialogueChoix(if (garder) "Ajouter aussi à…" else "Déplacer vers…", autres.map { a ->
            Choix(a.optString("name")) { portee.launch { compteViewMove(rid, uid, a, garder, nav, message, info) } }
        }) { choixResto.value = null }
    }
    // The prompt uses the e-mail of the original m, not of mState.
    if (retrait.value) {
        Confirmer("Retirer ${m.optString("email")} de ${r.optString("name")} ?", "Retirer", { retrait.value = false }) {
            portee.launch { compteViewRemove(rid, uid, nav, message) }
        }
    }
}

/** Met à jour le compte [uid] du restaurant [rid] (prénom, droits…) ; la fiche prend le compte que rend le serveur. */
internal fun majCompte(
    portee: CoroutineScope, rid: String, uid: Int, m: MutableState<JSONObject>, message: MutableState<String?>,
    champs: Map<String, Any?>,
) {
    portee.launch {
        try {
            // The body is userId merged with champs; with Map plus, a userId key inside champs
            // would win. Example: uid 12 and prenom Léa gives userId 12 and prenom Léa.
            val rep = Api.obj("api/manager/restaurants/$rid/members/update", "POST", mapOf("userId" to uid) + champs)
            // If the reply has no membre object, the current account is kept.
            m.value = rep.o("membre") ?: m.value
            message.value = null
        } catch (e: Exception) { message.value = e.message }
    }
}

/**
 * Lets code already running inside a scope call the update without passing the scope again.
 */
internal fun CoroutineScope.compteViewMaj(
    rid: String, uid: Int, m: MutableState<JSONObject>, message: MutableState<String?>, champs: Map<String, Any?>,
) = majCompte(this, rid, uid, m, message, champs)

/** Changement d'un champ du compte (« email » ou « mdp ») vers [valeur], en attente du code envoyé par e-mail ;
 *  [erreur] : la demande du code a échoué. */
internal data class PhaseCode(val champ: String, val valeur: String, val erreur: String? = null)

/** Réponse oui/non à un changement [champ] du compte [u] vers la valeur en tête de [compte] : oui demande le code
 *  par e-mail et passe à la phase code ; non l'abandonne. */
internal fun compteViewOnResult(
    compte: List<Any?>, champ: String, portee: CoroutineScope, rid: String, u: Int,
    phase: MutableState<PhaseCode?>, codeVu: MutableState<String>, ok: Boolean,
) {
    // The typed code is reset on both answers.
    codeVu.value = ""
    // A no answer leaves the code phase and sends nothing.
    if (!ok) { phase.value = null; return }
    // Only the first element is used; an empty list or a null head gives an empty string.
    val valeur = compte.firstOrNull()?.toString() ?: ""
    portee.launch {
        // The phase changes only once the request returns; a failure still enters the code phase,
        // with erreur filled, so the message can be shown there.
        phase.value = try {
            Api.obj("api/compte/code", "POST", mapOf("champ" to champ, "valeur" to valeur, "userId" to u, "restaurant" to rid))
            PhaseCode(champ, valeur)
        } catch (e: Exception) { PhaseCode(champ, valeur, e.message) }
    }
}

/** Profil d'une personne de l'équipe [p] (null : nouveau) : identité, puis invitation à créer son compte. */
@Composable
fun ProfilView(r: JSONObject, tous: List<JSONObject>, p: JSONObject?) {
    val nav = LocalNav.current
    val portee = rememberCoroutineScope()
    val ctx = LocalContext.current
    val rid = r.optString("id")
    val profil = remember { mutableStateOf(p) }
    // Builds a new state on each call, which is why every use below is wrapped in remember; a
    // missing key gives an empty string.
    fun etat(k: String) = mutableStateOf(p?.s(k) ?: "")
    val prenom = remember { etat("prenom") }
    val nom = remember { etat("nom") }
    val email = remember { etat("email") }
    val tel = remember { etat("telephone") }
    val naissance = remember { etat("naissance") }
    val notes = remember { etat("notes") }
    val occupe = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirmation = remember { mutableStateOf<String?>(null) }
    val lien = remember { mutableStateOf<String?>(null) }
    // A new profile starts as an equipier.
    val role = remember { mutableStateOf(p?.s("role") ?: "equipier") }
    // The current restaurant starts selected.
    val choisis = remember { mutableStateOf(setOf(rid)) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        BlocKP("Identité") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ChampKP(prenom.value, { prenom.value = it }, "Prénom")
                ChampKP(nom.value, { nom.value = it }, "Nom")
                ChampKP(email.value, { email.value = it }, "E-mail", options = KeyboardOptions(keyboardType = KeyboardType.Email))
                ChampKP(tel.value, { tel.value = it }, "Téléphone", options = KeyboardOptions(keyboardType = KeyboardType.Phone))
                ChampKP(naissance.value, { naissance.value = it }, "Date de naissance (jj/mm/aaaa)")
                ChampKP(notes.value, { notes.value = it }, "Notes", lignes = 3)
                // Saving needs a non-blank first name and no save already running.
                BoutonKP(if (occupe.value) "Enregistrement…" else "Enregistrer", enabled = !occupe.value && prenom.value.isNotBlank()) {
                    portee.launch { profilViewSave(rid, occupe, message, prenom, nom, email, tel, naissance, notes, profil) }
                }
            }
        }
        MessageErreur(message.value)
        // While profil is null, as for a new profile not yet saved, the rest of the column is
        // skipped, so invitation and delete are not shown.
        val px = profil.value ?: return@Column
        BlocKP("Invitation") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Seul le manager fait entrer un gérant.
                if (r.s("role") == "manager") Segments(listOf("equipier" to "Équipier", "gerant" to "Gérant"), role.value) { x ->
                    role.value = x
                    // The new role is sent at once only when the profile already has an account
                    // (userId); otherwise it is only kept for the invitation.
                    if (px.has("userId")) portee.launch { profilViewSaveMember(rid, px, x, occupe, message, profil) }
                }
                Text("Restaurants", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Only restaurants where the signed-in account is manager or gerant are offered.
                for (t in tous.filter { it.s("role") == "manager" || it.s("role") == "gerant" }) {
                    val id = t.optString("id")
                    Row(
                        Modifier.fillMaxWidth().clickable { choisis.value = if (id in choisis.value) choisis.value - id else choisis.value + id },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox has no handler of its own; the row's click does the
                        // toggling.
                        Checkbox(id in choisis.value, null)
                        Text(t.optString("name"), fontSize = 15.sp)
                    }
                }
                // The e-mail only has to contain an @, and at least one restaurant must be chosen.
                BoutonKP(
                    "Envoyer l'invitation",
                    enabled = !occupe.value && email.value.contains("@") && choisis.value.isNotEmpty()
                ) { portee.launch { profilViewInvite(rid, px, occupe, message, confirmation, lien, role, choisis, profil, prenom, email) } }
                confirmation.value?.let { Text(it, color = Palette.vert, fontSize = 13.sp) }
                // A link is shown when the invitation produced one, with a button to copy it.
                lien.value?.let { l ->
                    Text("Aucun e-mail envoyé : donne-lui ce lien.", color = KP.gris, fontSize = 13.sp)
                    Text(l, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                    OutlinedButton({ copier(ctx, l) }) { Text("Copier le lien") }
                }
            }
        }
        BlocKP {
            // Deletion is launched directly from the row, with no confirmation dialog.
            LigneKP("Supprimer ce profil", null, Icons.Filled.Delete, Palette.rouge, false) {
                portee.launch { profilViewRemove(rid, px, nav, message) }
            }
        }
    }
}
