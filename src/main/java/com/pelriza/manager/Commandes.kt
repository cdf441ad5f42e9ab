/*
 * Builds the Compose screens for supplier orders: a summary block of pending orders, a detail
 * screen where the sent message and the supplier's stock-outs are recorded, and a supplier list
 * with its editing dialog. All data travels as JSONObject. CommandesBloc reads orders and
 * suppliers from the object it is given and opens the other screens through LocalNav.
 * CommandeDetail works on a local copy of one order and swaps it for the copy returned by each
 * POST. FournisseursView loads its own list on first composition, passes every server response up
 * through maj, and opens EditionFournisseur for a new or existing supplier.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Indexed by the day numbers stored in a supplier's jours, with 0 for Sunday through 6 for
 * Saturday, so ORDRE can reorder the same indices to start on Monday.
 */
internal val JOURS_C = listOf("Dim.", "Lun.", "Mar.", "Mer.", "Jeu.", "Ven.", "Sam.")

/** Ordre d’affichage des jours de la semaine (lundi → dimanche). */
internal val ORDRE = listOf(1, 2, 3, 4, 5, 6, 0)

/**
 * Turns an ISO yyyy-MM-dd string into a French label: relative words for today, tomorrow and
 * yesterday, otherwise the full weekday, day number and month name with the first letter
 * upper-cased.
 */
fun jourCommande(s: String): String {
    // The return inside catch exits the function, so an empty or malformed string is shown
    // unchanged instead of failing.
    val d = try { LocalDate.parse(s) } catch (e: Exception) { return s }
    // Uses the plain system date, without the 5-hour shift applied in CommandesBloc, so just after
    // midnight the labels and the list filter can disagree by one day.
    val today = LocalDate.now()
    return when (d) {
        today -> "Aujourd'hui"
        today.plusDays(1) -> "Demain"
        today.minusDays(1) -> "Hier"
        else -> d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE)).replaceFirstChar { it.uppercase() }
    }
}

/** Les commandes fournisseurs en cours, et l’accès à la liste des fournisseurs. */
@Composable
fun CommandesBloc(restoId: String, c: JSONObject, maj: (JSONObject) -> Unit, recharger: () -> Unit) {
    // Every navigation call below goes through nav?., so taps do nothing when no navigator is
    // provided.
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    var demander by remember { mutableStateOf(false) }
    val fournisseurs = c.a("fournisseurs").objets()
    // Compared with true so that a null result counts as not allowed.
    val gestion = c.b("gestion") == true
    // Date du jour décalée de 5 h ; on garde les commandes non livrées à venir ou envoyées.
    val aujourdhui = LocalDateTime.now().minusHours(5).toLocalDate().toString()
    // The >= is a string comparison, which orders ISO dates chronologically. A missing jour
    // becomes "", which sorts before any date, so such an order stays only when its statut is
    // envoyee.
    val commandes = c.a("commandes").objets()
        .filter { it.s("statut") != "livree" && ((it.s("jour") ?: "") >= aujourdhui || it.s("statut") == "envoyee") }

    // This hint appears only when there are no suppliers; the add-supplier row at the bottom then
    // follows it.
    if (fournisseurs.isEmpty()) {
        Text(
            "Ajoute tes fournisseurs : le nom, le grossiste et le jour de commande.",
            color = KP.gris, fontSize = 14.sp,
            modifier = Modifier.padding(16.dp),
        )
    }
    // A separator goes before every row except the first.
    commandes.forEachIndexed { i, cmd ->
        if (i > 0) SeparateurKP()
        val envoyee = cmd.s("statut") == "envoyee"
        // Unsent orders dated before aujourdhui were already filtered out above, so in practice
        // retard means an unsent order whose day equals the shifted current day, shown orange as à
        // commander.
        val retard = !envoyee && (cmd.s("jour") ?: "") <= aujourdhui
        val fourn = cmd.o("fournisseur")
        LigneKP(
            titre = fourn?.s("nom") ?: "Fournisseur",
            sousTitre = jourCommande(cmd.optString("jour")) + " · " +
                    if (envoyee) "en attente de livraison" else if (retard) "à commander" else "à venir",
            icone = if (envoyee) Icons.Filled.LocalShipping else Icons.Filled.EditNote,
            couleur = if (envoyee) Palette.vert else if (retard) Palette.orange else KP.gris,
        ) {
            // The detail screen gets recharger as its after-save callback, so the parent reloads
            // once an order is saved.
            nav?.ouvrir(fourn?.s("nom") ?: "Commande") { CommandeDetail(restoId, cmd, recharger) }
        }
    }
    // Shown to gestion users, or to everyone while no supplier exists, so a first supplier can
    // always be added.
    if (gestion || fournisseurs.isEmpty()) {
        // A separator is needed only when something precedes the row: order rows, or the
        // empty-list hint.
        if (commandes.isNotEmpty() || fournisseurs.isEmpty()) SeparateurKP()
        LigneKP(
            if (fournisseurs.isEmpty()) "Ajouter un fournisseur" else "Fournisseurs et jours de commande",
            null,
            icone = Icons.Filled.Inventory2, couleur = Palette.bleu,
        ) { nav?.ouvrir("Fournisseurs") { FournisseursView(restoId, maj) } }
    }
    // The supplier choice lists only suppliers whose actif flag is true or absent, since
    // optBoolean defaults to true here. Dismissing the dialog resets demander.
    if (demander) {
        val choix = fournisseurs.filter { it.optBoolean("actif", true) }.map { f ->
            // La commande est créée pour ce fournisseur, puis sa saisie s'ouvre.
            Choix(f.optString("nom")) { scope.launch { commandesBlocNouvelle(restoId, f, nav, recharger) } }
        }
        DialogueChoix("Quel fournisseur ?", choix, { demander = false })
    }
}

/**
 * Détail d’une commande : le message envoyé au grossiste, les ruptures qu’il signale,
 * puis le lien avec la livraison.
 */
@Composable
fun CommandeDetail(restoId: String, c0: JSONObject, apres: () -> Unit) {
    // Seeded from c0 only on first composition; a different c0 passed later is ignored. After a
    // successful save it holds the server's copy.
    var c by remember { mutableStateOf(c0) }
    var texte by remember { mutableStateOf(c0.s("message") ?: "") }
    var ruptures by remember { mutableStateOf(c0.s("ruptures") ?: "") }
    var message by remember { mutableStateOf<String?>(null) }
    var editeMessage by remember { mutableStateOf(false) }   // remplacer le texte déjà enregistré
    var editeRuptures by remember { mutableStateOf(false) }  // idem, pour la réponse du grossiste
    var occupe by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    // Both flags read the saved order, not the text fields, so typing alone never switches a
    // section to its read-only view; only a successful save does.
    val msgOk = (c.s("message") ?: "").isNotEmpty()
    val rupOk = (c.s("ruptures") ?: "").isNotEmpty()

    // Posts both fields every time, taking the saved value for whichever argument is null, so
    // saving stock-outs keeps the message. Example: enregistrer(r = "cheddar") sends the current
    // saved message together with ruptures "cheddar".
    fun enregistrer(m: String? = null, r: String? = null) {
        scope.launch {
            occupe = true
            try {
                val corps = mapOf(
                    "message" to (m ?: c.s("message") ?: ""),
                    "ruptures" to (r ?: c.s("ruptures") ?: ""),
                )
                val rep = Api.obj("api/commandes/$restoId/${c.optString("id")}/message", "POST", corps)
                // Only when the response carries an order are the local copy and both text fields
                // replaced; the edit flags and error are reset either way on success.
                rep.o("commande")?.let {
                    c = it
                    texte = it.s("message") ?: ""
                    ruptures = it.s("ruptures") ?: ""
                }
                editeMessage = false
                editeRuptures = false
                message = null
                apres()
            } catch (e: Exception) { message = e.message }
            // Runs after both success and failure, re-enabling the save buttons.
            occupe = false
        }
    }

    Defile {
        val fourn = c.o("fournisseur")
        Text(
            "${fourn?.s("nom") ?: "Commande"} · ${jourCommande(c.optString("jour"))}",
            fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        message?.let { MessageErreur(it) }

        Spacer(Modifier.height(12.dp))
        Text("1. La commande envoyée", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The saved message is shown read-only unless the user chose to edit it.
        if (msgOk && !editeMessage) {
            Cadre(c.s("message") ?: "")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Send, null, Modifier.size(16.dp), tint = Palette.vert)
                Text(
                    "  Envoyée" + (c.s("envoyee_par")?.let { " · par $it" } ?: ""),
                    color = Palette.vert, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Editing starts from the saved text, dropping anything typed earlier.
                TextButton(onClick = { texte = c.s("message") ?: ""; editeMessage = true }) {
                    Text("Éditer")
                }
            }
        } else {
            ChampKP(
                texte, { texte = it },
                "Colle ici le message envoyé au grossiste",
                Modifier.fillMaxWidth().heightIn(min = 110.dp, max = 180.dp),
                lignes = 5,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pastes the clipboard text, replacing an empty field or adding it on a new line;
                // nothing happens when the clipboard holds no text.
                TextButton(onClick = {
                    clip.getText()?.text?.let { texte = if (texte.isEmpty()) it else "$texte\n$it" }
                }) { Text("Coller") }
                Spacer(Modifier.weight(1f))
                // Cancel exists only when replacing a saved message; it restores the saved text
                // and returns to the read-only view.
                if (editeMessage) TextButton(onClick = {
                    editeMessage = false; texte = c.s("message") ?: ""
                }) { Text("Annuler") }
                // Disabled while a save is running or when the field is blank, so an empty message
                // cannot be saved.
                BoutonKP(
                    if (occupe) "…" else "Enregistrer", enabled = !occupe && texte.isNotBlank(),
                    modifier = Modifier.width(140.dp),
                ) { enregistrer(m = texte) }
            }
            Text(
                "Le message tel que tu l'as envoyé (WhatsApp, SMS…). Le gérant et les managers " +
                        "sont prévenus que la commande est passée.",
                color = KP.gris, fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(14.dp))
        Text("2. Les ruptures du fournisseur", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Three states: stock-outs already saved and not under edit, no message saved yet, or the
        // input field.
        when {
            rupOk && !editeRuptures -> {
                // Réponse déjà enregistrée : affichée dans un cadre, re-éditable.
                Cadre(c.s("ruptures") ?: "")
                Row(verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { ruptures = c.s("ruptures") ?: ""; editeRuptures = true }) {
                        Text("Éditer")
                    }
                }
            }
            // Stock-outs can only be entered once a message has been saved.
            !msgOk -> Text(
                "Après l'envoi de la commande.", color = KP.gris, fontSize = 14.sp,
            )
            else -> {
                ChampKP(
                    ruptures, { ruptures = it },
                    "Un produit par ligne (ex : cheddar)",
                    Modifier.fillMaxWidth().heightIn(min = 90.dp, max = 160.dp),
                    lignes = 4,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        clip.getText()?.text?.let { ruptures = if (ruptures.isEmpty()) it else "$ruptures\n$it" }
                    }) { Text("Coller") }
                    Spacer(Modifier.weight(1f))
                    if (editeRuptures) TextButton(onClick = {
                        editeRuptures = false; ruptures = c.s("ruptures") ?: ""
                    }) { Text("Annuler") }
                    // A blank save is allowed only when stock-outs were already saved, which
                    // clears them. Example: saved "cheddar", field erased, button still enabled,
                    // and an empty ruptures is posted.
                    BoutonKP(
                        if (occupe) "…" else "Enregistrer", enabled = !occupe && (ruptures.isNotBlank() || rupOk),
                        modifier = Modifier.width(140.dp),
                    ) { enregistrer(r = ruptures) }
                }
            }
        }
        Text(
            "Quand le grossiste répond qu'il n'a pas certains produits (souvent plus tard) : " +
                    "ils ne seront pas réclamés à la livraison. Facultatif.",
            color = KP.gris, fontSize = 13.sp,
        )

        Spacer(Modifier.height(14.dp))
        Text("3. La livraison", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The presence of livraison_id alone decides both the text and its colour.
        Text(
            if (c.s("livraison_id") != null)
                "Commande reçue : le bon est contrôlé avec cette commande."
            else
                "À la livraison, « Nouvelle livraison » puis choisis ${fourn?.s("nom") ?: "ce fournisseur"} : " +
                        "le bon se relie tout seul à cette commande.",
            color = if (c.s("livraison_id") != null) Palette.vert else KP.gris,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun Cadre(s: String) {
    // The height cap plus vertical scroll keeps a long message from pushing the later sections off
    // screen.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(max = 130.dp)
            .clip(RoundedCornerShape(10.dp)).background(KP.fond)
            .verticalScroll(rememberScrollState()).padding(10.dp),
    ) { Text(s, color = KP.texte.copy(alpha = 0.8f), fontSize = 13.sp) }
}

/** Les fournisseurs et leurs jours de commande. */
@Composable
fun FournisseursView(restoId: String, maj: (JSONObject) -> Unit) {
    // Kept as MutableState objects rather than delegated variables because they are handed to
    // other functions that read and write them.
    val liste = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val edition = remember { mutableStateOf<JSONObject?>(null) } // fournisseur en cours d'édition
    val nouveau = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads once per entry into the screen; any failure is swallowed and leaves the list empty.
    LaunchedEffect(Unit) {
        try {
            val c = Api.obj("api/commandes/$restoId")
            liste.value = c.a("fournisseurs").objets(); maj(c)
        } catch (_: Exception) {}
    }
    // L'édition envoie l'id du fournisseur édité, la suppression passe par DELETE ; la réponse porte la
    // liste entière, reprise ici et passée au parent par maj. La fenêtre ne se ferme qu'en cas de succès.
    fun enregistrer(f: Map<String, Any?>, suppr: Boolean) {
        scope.launch { fournisseursEnregistrer(suppr, restoId, f, edition, maj, liste, nouveau) }
    }
    Defile {
        BlocKP { FournisseursColumnContent(liste, edition, nouveau) }
        Text(
            "Chaque semaine, la commande de chaque fournisseur apparaît toute seule pour son jour de commande.",
            color = KP.gris, fontSize = 13.sp,
            modifier = Modifier.padding(16.dp),
        )
    }
    // The dialog shows when adding or editing; a null edition.value makes it a new supplier.
    if (nouveau.value || edition.value != null) {
        val f = edition.value
        // Closing clears both flags, which hides the dialog.
        EditionFournisseur(f, { nouveau.value = false; edition.value = null }, { corps, suppr -> enregistrer(corps, suppr) })
    }
}

@Composable
private fun EditionFournisseur(
    f: JSONObject?,
    fermer: () -> Unit,
    enregistrer: (Map<String, Any?>, Boolean) -> Unit,
) {
    // Fields are seeded from f once when the dialog enters composition.
    var nom by remember { mutableStateOf(f?.s("nom") ?: "") }
    var grossiste by remember { mutableStateOf(f?.s("grossiste") ?: "") }
    var jours by remember {
        // Reads the stored day numbers into a set; a supplier without jours starts with no day
        // selected.
        mutableStateOf(f?.a("jours")?.let { a -> (0 until a.length()).map { a.optInt(it) } }?.toSet() ?: emptySet())
    }
    // A supplier without envoi starts on whatsapp.
    var envoi by remember { mutableStateOf(f?.s("envoi") ?: "whatsapp") }
    var tel by remember { mutableStateOf(f?.s("telephone") ?: "") }
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = {
                enregistrer(
                    mapOf("nom" to nom, "grossiste" to grossiste, "jours" to jours.toList(), "envoi" to envoi, "telephone" to tel),
                    false,
                )
            }, enabled = nom.isNotBlank()) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
        title = { Text(if (f == null) "Nouveau fournisseur" else "Fournisseur") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ChampKP(nom, { nom = it }, "Nom (ex : Sa Market)")
                ChampKP(grossiste, { grossiste = it }, "Grossiste ou contact (facultatif)")
                Text("Jour(s) de commande", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Buttons follow ORDRE, so Monday comes first and Sunday last, while each
                    // still toggles its own day number in the set.
                    ORDRE.forEach { num ->
                        val actif = num in jours
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (actif) Palette.bleu else KP.actifFond)
                                .clickable { jours = if (actif) jours - num else jours + num },
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(3) drops the trailing dot, so "Lun." shows as "Lun".
                            Text(
                                JOURS_C[num].take(3),
                                color = if (actif) Color.White else KP.texte,
                                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                // The phone field shows only for whatsapp; a number typed before switching to auto
                // stays in tel and is still sent on save.
                Segments(listOf("whatsapp" to "WhatsApp", "auto" to "Automatique"), envoi) { envoi = it }
                if (envoi == "whatsapp") ChampKP(tel, { tel = it }, "Numéro WhatsApp (facultatif)")
                // Shown only for an existing supplier. The caller deletes the supplier under edition
                // by its id.
                if (f != null) TextButton(onClick = { enregistrer(emptyMap(), true) }) {
                    Text("Supprimer")
                }
            }
        },
    )
}
