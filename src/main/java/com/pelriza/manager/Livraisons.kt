/*
 * Builds a restaurant's deliveries screen. It loads the delivery list and the supplier orders from
 * the server, splits deliveries into those still to check and those validated, and lays them out
 * with the orders in one lazy list. A new delivery note goes through two dialogs in turn, supplier
 * and then photo source; the compressed JPEG is then uploaded and both lists are read again. The
 * list, order and message states are created once here and handed to every section and helper, so
 * a reload from any of them refreshes the whole screen. Small helpers format quantities and copy
 * server photos into a shareable file.
 */
package com.pelriza.manager

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Livraisons : le bon photographié à l'arrivée, ses lignes vérifiées, les commandes aux fournisseurs.

/** Les livraisons du restaurant : nouveau bon en photo, bons en cours, commandes, bons validés. */
@Composable
fun LivraisonsView(restoId: String) {
    val nav = LocalNav.current
    val portee = rememberCoroutineScope()
    // Stays null until the first load succeeds, so both delivery groups start empty.
    val liste = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val commandes = remember { mutableStateOf<JSONObject?>(null) }
    // True while an upload runs; handed to the actions item at the top.
    val envoi = remember { mutableStateOf(false) }
    // Picking a supplier here sets choixSource, so the photo-source dialog follows it.
    val choixFournisseur = remember { mutableStateOf(false) }
    val choixSource = remember { mutableStateOf(false) }
    val choixCommande = remember { mutableStateOf(false) }
    // Le fournisseur du bon à photographier (son id), envoyé avec la photo.
    val fournisseur = remember { mutableStateOf<String?>(null) }
    // Keyed on restoId, so a different restaurant triggers a fresh load.
    LaunchedEffect(restoId) { charger(restoId, liste, message, commandes) }
    // The callback reads fournisseur at upload time, so it sends the supplier picked in the first
    // dialog.
    val photo = rememberPhoto { jpeg ->
        envoi.value = true
        try {
            // Le bon part en JPEG brut avec son fournisseur ; le serveur en fait une livraison.
            Api.image("api/livraisons/$restoId", jpeg, fournisseur = fournisseur.value)
            charger(restoId, liste, message, commandes)
        } catch (e: Exception) { message.value = e.message }
        // Reset after both success and failure, because the catch above keeps the exception from
        // escaping.
        envoi.value = false
    }
    val lignes = liste.value?.a("livraisons").objets()
    // A delivery with any other status, or none, counts as still to check.
    val enCours = lignes.filter { it.s("statut") != "validee" }
    val validees = lignes.filter { it.s("statut") == "validee" }
    val c = commandes.value
    // A supplier without an "actif" field counts as active. Both supplier dialogs use this list.
    val foursActifs = c?.a("fournisseurs").objets().filter { it.optBoolean("actif", true) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Management mode is on only when the orders are loaded and "gestion" is true.
                with(LivraisonsActionsItem(foursActifs, c?.b("gestion") == true, envoi, choixFournisseur, choixSource, choixCommande)) { Content() }
            }
        }
        message.value?.let { item { with(LivraisonDetailErrorItem) { Content(it) } } }
        if (enCours.isNotEmpty()) section("À vérifier", "en-cours") {
            with(ListeEnCoursSection(enCours, nav, restoId, portee, liste, message, commandes)) { Content() }
        }
        // Shown once the orders have loaded; if a later reload fails, the last value stays.
        if (c != null) section("Commandes", "commandes") {
            with(CommandesSection(restoId, c, portee, commandes, liste, message)) { Content() }
        }
        if (validees.isNotEmpty()) section("Livraisons validées", "validees") {
            LivraisonsListSection(validees, nav, restoId, portee, liste, message, commandes)(this)
        }
    }
    // "Autre fournisseur" clears the id, so the photo is sent without a supplier.
    if (choixFournisseur.value) DialogueChoix("Quel fournisseur ?", foursActifs.map { f ->
        Choix(f.optString("nom")) { fournisseur.value = f.s("id"); choixSource.value = true }
    } + Choix("Autre fournisseur") { fournisseur.value = null; choixSource.value = true }) { choixFournisseur.value = false }
    if (choixSource.value) DialogueChoix("Photo du bon", listOf(
        Choix("Prendre la photo") { photo(false) },
        Choix("Choisir dans la galerie") { photo(true) },
    )) { choixSource.value = false }
    // The order is created in the screen's scope, so it is not tied to the dialog.
    if (choixCommande.value) DialogueChoix("Quel fournisseur ?", foursActifs.map { f ->
        Choix(f.optString("nom")) { portee.launch { creerCommande(restoId, f, nav, commandes, portee, liste, message) } }
    }) { choixCommande.value = false }
}

/** Relit la liste des livraisons et les commandes ; une erreur va dans [message]. */
internal suspend fun charger(
    restoId: String,
    liste: MutableState<JSONObject?>,
    message: MutableState<String?>,
    commandes: MutableState<JSONObject?>,
) {
    try {
        // The list is replaced before the orders are fetched. If the second call fails, the new
        // list stays next to stale orders and the message is set.
        liste.value = Api.obj("api/livraisons/$restoId")
        commandes.value = Api.obj("api/commandes/$restoId")
        // The error is cleared only when both calls succeed.
        message.value = null
    } catch (e: Exception) { message.value = e.message }
}

/** Ouvre le détail de la livraison [id] dans la pile ; chaque changement relit la liste. */
internal fun ouvrir(
    nav: Nav, restoId: String, portee: CoroutineScope, liste: MutableState<JSONObject?>,
    message: MutableState<String?>, commandes: MutableState<JSONObject?>, id: String,
) {
    nav.ouvrir("Bon de livraison") {
        // The change callback runs in the list screen's scope and refreshes the shared states
        // while the detail is open.
        LivraisonDetail(restoId, id) { portee.launch { ouvrirChargement(restoId, liste, message, commandes) } }
    }
}

/** Une livraison de la liste : fournisseur, date, ses problèmes (ou ce qui reste à vérifier). */
@Composable
internal fun LigneLivraisonResume(l: JSONObject, onClick: () -> Unit) {
    // A missing count is treated as zero, so no badge or orange colour appears.
    val problemes = l.i("problemes") ?: 0
    val validee = l.s("statut") == "validee"
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        IconeKP(
            if (validee) Icons.Filled.CheckCircle else Icons.Filled.LocalShipping,
            if (problemes > 0) Palette.orange else if (validee) Palette.vert else Palette.bleu,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(l.s("fournisseur") ?: "Bon de livraison", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The number is taken as epoch milliseconds, and any fraction is dropped. The pattern
            // gives French day and month names, for example a Monday in March at 14:05.
            val quand = l.d("cree_le")?.let { SimpleDateFormat("EEEE d MMMM, HH:mm", Locale.FRANCE).format(Date(it.toLong())) }
            // Date and author are joined with a dot, and any missing part is skipped; with both
            // missing the text is empty.
            Text(listOfNotNull(quand, l.s("cree_par")).joinToString(" · "), color = KP.gris, fontSize = 13.sp)
            l.s("resume")?.let { Text(it, color = if (problemes > 0) Palette.orange else KP.gris, fontSize = 13.sp) }
        }
        if (problemes > 0) Pastille("$problemes")
    }
}

/** Bilan (mode gestion) : les problèmes des livraisons, par fournisseur. */
@Composable
internal fun Bilan(lignes: List<JSONObject>) {
    SeparateurKP(16)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Bilan", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // groupBy keeps the order in which suppliers first appear, and deliveries without a name
        // are grouped together.
        lignes.groupBy { it.s("fournisseur") ?: "Sans fournisseur" }.forEach { (f, ls) ->
            val n = ls.sumOf { it.i("problemes") ?: 0 }
            Text("$f : $n problème(s) sur ${ls.size} livraison(s)", fontSize = 14.sp,
                color = if (n > 0) Palette.orange else KP.gris)
        }
    }
}

/** Gros bouton d'action coloré : icône, titre et sous-titre. */
@Composable
fun GrosBoutonAction(titre: String, sous: String, icone: ImageVector, couleur: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(18.dp)).background(couleur)
            .clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(30.dp), tint = Color.White)
        Column {
            Text(titre, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(sous, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
    }
}

/** Écran qui défile, avec ses marges. */
@Composable
fun Defile(contenu: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = contenu,
    )
}

/** Photo d'une livraison (bon, page ou ligne) par sa clé, lue avec la session. */
fun photoLivraison(restoId: String, id: String, cle: String) = "${Api.BASE}/api/livraisons/$restoId/$id/photos/$cle"

/** La même photo, en vignette. */
fun photoMini(restoId: String, id: String, cle: String) = photoLivraison(restoId, id, cle) + "?mini=1"

/** Quantité sans décimale inutile : 2.0 → « 2 », 1.5 → « 1,5 », inconnue → « ? ». */
fun qteTexte(q: Double?): String = when {
    q == null -> "?"
    // For example, 2.0 % 1.0 is 0.0, which gives "2", while 1.5 falls through to "1,5".
    q % 1.0 == 0.0 -> q.toLong().toString()
    else -> q.toString().replace('.', ',')
}

/** Une photo du serveur copiée en cache, en adresse de contenu partageable (FileProvider) ; null si échec. */
internal suspend fun photoPartageable(ctx: Context, url: String): Uri? = runCatching {
    // Removes the base so the full URL built by photoLivraison matches the relative paths used by
    // the other Api calls; a URL without that base passes unchanged.
    val octets = Api.octets(url.removePrefix("${Api.BASE}/"))
    // Any exception in the download or the write becomes null through runCatching.
    Photos.fichier(ctx).also { u -> ctx.contentResolver.openOutputStream(u)?.use { it.write(octets) } }
}.getOrNull()

/** Prise d'une photo : l'appareil, ou la galerie si `true` ; le JPEG compressé (Photos.kt) va à [recevoir]. */
@Composable
internal fun rememberPhoto(recevoir: suspend (ByteArray) -> Unit): (Boolean) -> Unit {
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    // Remembered so the URI created before the camera opens is still there when its result comes
    // back.
    val fichier = remember { mutableStateOf<Uri?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = fichier.value
        // If the picture was cancelled or could not be converted, recevoir is not called and
        // nothing is reported.
        if (ok && u != null) portee.launch { Photos.jpeg(ctx, u)?.let { recevoir(it) } }
    }
    val galerie = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) portee.launch { Photos.jpeg(ctx, u)?.let { recevoir(it) } }
    }
    // Passing true opens the gallery limited to images. Otherwise a new file is created and stored
    // before the camera is launched to write into it, so the result handler finds it.
    return { g -> if (g) galerie.launch("image/*") else Photos.fichier(ctx).let { fichier.value = it; camera.launch(it) } }
}
