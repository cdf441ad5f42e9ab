/*
 * Shows the manager's loss statistics and a dialog for loss prices. PertesStatsDialogue fetches
 * stats for the chosen period, fetches again when the period changes, and opens PrixPertes on top.
 * PrixPertes keeps one product per index across six parallel snapshot lists, which remplirPrix
 * refills from each full server answer. ProduitPrixBlock edits one index, and enregistrer posts
 * the edited values and refills the lists from the reply. Invoices from the camera, gallery or
 * files are uploaded as Base64, and while any is being read the invoice list is polled every ten
 * seconds without touching the typed prices.
 */
package com.pelriza.manager

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Les périodes du graphe des pertes, avec ce qu'on compare : (dernière période, celle d'avant). */
private val PERIODES_PERTES = listOf(
    Triple("jour", "Jour", "Hier" to "avant-hier"),
    Triple("semaine", "Semaine", "La semaine dernière" to "la semaine d'avant"),
    Triple("mois", "Mois", "Le mois dernier" to "le mois d'avant"),
)

/** Le détail des pertes du gérant (graphe par période) et l'accès aux prix des pertes. */
@Composable
fun PertesStatsDialogue(restoId: String, fermer: () -> Unit) {
    // The period key is sent as periode in the stats query and is only set from PERIODES_PERTES,
    // so the lookup of its names below always finds an entry.
    val periode = remember { mutableStateOf("jour") }
    val choisie = remember { mutableStateOf<Int?>(null) }
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val prix = remember { mutableStateOf(false) }
    // Keyed on the restaurant and the period, so each period tap cancels a pending fetch and
    // starts a new one.
    LaunchedEffect(restoId, periode.value) {
        try {
            stats.value = Api.obj("api/manager/restaurants/$restoId/pertes/stats?periode=${periode.value}")
            // A new answer clears choisie, so a selection made in the previous period doesn't
            // carry over. On failure the old stats stay shown with the error.
            choisie.value = null
            message.value = null
        } catch (e: Exception) { message.value = e.message }
    }
    // usePlatformDefaultWidth = false lets the column fill the screen, and systemBarsPadding keeps
    // its content clear of the system bars.
    Dialog(fermer, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(KP.fond).systemBarsPadding().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row {
                Text("Pertes", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = fermer) { Text("Fermer") }
            }
            Row {
                for ((cle, libelle) in PERIODES_PERTES) TextButton(onClick = { periode.value = cle }) {
                    Text(if (cle == periode.value) "• $libelle" else libelle)
                }
            }
            MessageErreur(message.value)
            stats.value?.let { st ->
                val noms = PERIODES_PERTES.first { it.first == periode.value }.third
                // noms is the pair naming the last period and the one before it; a missing sv
                // object is replaced by an empty one.
                BlocKP { PertesStatsColumnContent(st.d("evolution"), noms, st.o("sv") ?: JSONObject(), st.a("cases").objets(), choisie, periode) }
            }
            BoutonKP("Prix des pertes") { prix.value = true }
        }
    }
    // The prices dialog opens over the stats dialog; both its dismiss and its close callback clear
    // prix.
    if (prix.value) Dialog({ prix.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        PrixPertes(restoId) { prix.value = false }
    }
}

/** Remplit les listes parallèles du dialogue des prix depuis la réponse du serveur. */
private fun remplirPrix(
    r: JSONObject, noms: SnapshotStateList<String>, sources: SnapshotStateList<String>, prix: SnapshotStateList<String>,
    par: SnapshotStateList<String>, piece: SnapshotStateList<String>, portion: SnapshotStateList<String>,
    majoration: MutableState<String>,
) {
    val produits = r.a("produits").objets()
    // Missing numbers become an empty field and present ones go through texteQ, so a price of 3.5
    // fills the field with "3,5".
    fun nombre(p: JSONObject, k: String) = p.d(k)?.let { texteQ(it) } ?: ""
    // Each list is cleared and refilled from the same produits array, so all six keep the same
    // length and index i describes the same product in each.
    noms.clear(); noms.addAll(produits.map { it.optString("nom") })
    sources.clear(); sources.addAll(produits.map { it.s("source") ?: "" })
    prix.clear(); prix.addAll(produits.map { nombre(it, "prix") })
    // A product without par defaults to "kg", and a missing majoration below defaults to "0".
    par.clear(); par.addAll(produits.map { it.s("par") ?: "kg" })
    piece.clear(); piece.addAll(produits.map { nombre(it, "poidsPieceG") })
    portion.clear(); portion.addAll(produits.map { nombre(it, "poidsPortionG") })
    majoration.value = r.d("majoration")?.let { texteQ(it) } ?: "0"
}

/** Envoie les prix des pertes et la majoration ; la réponse remplit à nouveau le dialogue. */
internal fun CoroutineScope.enregistrer(
    restoId: String, noms: SnapshotStateList<String>, prix: SnapshotStateList<String>, par: SnapshotStateList<String>,
    piece: SnapshotStateList<String>, portion: SnapshotStateList<String>, sources: SnapshotStateList<String>,
    majoration: MutableState<String>, info: MutableState<String?>, message: MutableState<String?>,
    produits: List<Map<String, String>>, ok: String, maj: String,
) = launch {
    // The caller has already built produits and maj from the edited fields. A reply rewrites every
    // list, so the fields show the server's values after saving. On failure info is cleared, the
    // error is shown, and the lists keep what the user typed.
    try {
        val r = Api.obj("api/manager/restaurants/$restoId/pertes/prix", "POST", mapOf("majoration" to maj, "produits" to produits))
        remplirPrix(r, noms, sources, prix, par, piece, portion, majoration)
        info.value = ok
        message.value = null
    } catch (e: Exception) { info.value = null; message.value = e.message }
}

/** Le prix d'un produit : prix et unité du prix, poids d'une pièce et d'une portion (pour compter les pertes). */
@Composable
internal fun ColumnScope.ProduitPrixBlock(
    i: Int, noms: SnapshotStateList<String>, sources: SnapshotStateList<String>, prix: SnapshotStateList<String>,
    par: SnapshotStateList<String>, piece: SnapshotStateList<String>, portion: SnapshotStateList<String>,
) {
    val nombre = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // i must be a valid index in all six lists, which remplirPrix keeps at equal length.
        Text(noms[i], fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (sources[i].isNotEmpty()) Text(sources[i], color = KP.gris, fontSize = 12.sp)
        Row {
            // Each field writes straight back into its list at i, so edits live in the shared
            // lists until they are saved or refilled.
            ChampKP(prix[i], { prix[i] = it }, "Prix (€)", Modifier.weight(1f), options = nombre)
            for (u in listOf("kg", "pièce", "portion")) TextButton(onClick = { par[i] = u }) {
                Text(if (par[i] == u) "• $u" else u)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChampKP(piece[i], { piece[i] = it }, "Poids pièce (g)", Modifier.weight(1f), options = nombre)
            ChampKP(portion[i], { portion[i] = it }, "Poids portion (g)", Modifier.weight(1f), options = nombre)
        }
    }
}

/** Les prix des pertes du gérant : factures envoyées pour lecture, prix à la main, majoration. */
@Composable
fun PrixPertes(restoId: String, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val lecture = remember { mutableStateOf(false) }
    val factures = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val facture = remember { mutableStateOf<JSONObject?>(null) }
    val majoration = remember { mutableStateOf("0") }
    val noms = remember { mutableStateListOf<String>() }
    val sources = remember { mutableStateListOf<String>() }
    val prix = remember { mutableStateListOf<String>() }
    val par = remember { mutableStateListOf<String>() }
    val piece = remember { mutableStateListOf<String>() }
    val portion = remember { mutableStateListOf<String>() }
    // chemin serves for loading and polling, and with /factures appended, for uploads.
    val chemin = "api/manager/restaurants/$restoId/pertes/prix"
    // With tout true the price lists are refilled too. Uploads and polling pass false, so prices
    // being typed are not overwritten.
    fun lire(r: JSONObject, tout: Boolean) {
        factures.value = r.a("factures").objets()
        if (tout) remplirPrix(r, noms, sources, prix, par, piece, portion, majoration)
    }

    // Une facture envoyée (photo en JPEG, autre fichier tel quel) part en lecture.
    fun envoyer(uri: Uri?) {
        // A null Uri, as the content pickers return on cancel, does nothing.
        if (uri == null) return
        portee.launch {
            // lecture stays true for the upload and is set back to false after either outcome.
            lecture.value = true
            try {
                // An unknown type is treated as a JPEG image and so goes through Photos.jpeg; when
                // no bytes come back, "Fichier illisible." ends up in message.
                val type = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                val octets = if (type.startsWith("image/")) Photos.jpeg(ctx, uri)
                    else ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (octets == null) throw Exception("Fichier illisible.")
                // NO_WRAP keeps line breaks out of the Base64 text. The name is the Uri's last
                // segment or "Facture", and only the invoice list is refreshed from the reply.
                lire(Api.obj("$chemin/factures", "POST", mapOf("nom" to (uri.lastPathSegment ?: "Facture"),
                    "type" to type, "contenu" to Base64.encodeToString(octets, Base64.NO_WRAP))), false)
                message.value = null
            } catch (e: Exception) { message.value = e.message }
            lecture.value = false
        }
    }
    // TakePicture reports only success, so the target Uri is kept here for its callback to upload.
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) envoyer(photoUri.value) }
    val galerie = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { envoyer(it) }
    // A second GetContent launcher, separate from the gallery one, handed to PrixPertesDialogue.
    val fichier = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { envoyer(it) }

    // Chargement, puis relecture des factures tant qu'une lecture est en cours.
    LaunchedEffect(restoId) {
        // The first load fills everything, including the price fields.
        try { lire(Api.obj(chemin), true) } catch (e: Exception) { message.value = e.message }
        // The loop lasts as long as the effect: delay is cancellable, so it stops when the dialog
        // leaves the composition or restoId changes.
        while (true) {
            delay(10_000)
            // A failed poll is ignored and the last invoice list stays, so the next tick simply
            // tries again.
            if (factures.value.any { it.optString("statut") == "lecture" }) try { lire(Api.obj(chemin), false) } catch (_: Exception) {}
        }
    }

    // The callback picks the source: true opens the gallery for images; false creates a file Uri
    // with Photos.fichier, stores it and starts the camera on it.
    PrixPertesDialogue(message, info, lecture, { g ->
        if (g) galerie.launch("image/*") else Photos.fichier(ctx).let { photoUri.value = it; photo.launch(it) }
    }, fichier, factures, facture, majoration, noms, sources, prix, par, piece, portion, fermer, portee, restoId)

    // A non-null facture opens its reading result. Each line shows the name, the price in euros or
    // "—" when missing, and its unit; lines flagged douteux get "(à vérifier)" in orange.
    facture.value?.let { f ->
        AlertDialog(
            onDismissRequest = { facture.value = null },
            title = { Text(f.s("nom") ?: "Facture", fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (l in f.o("resultat")?.a("lignes").objets()) Text(
                        "${l.optString("nom")} : ${l.d("prix")?.let { euros(it) } ?: "—"} / ${l.optString("par")}" +
                            if (l.optBoolean("douteux")) " (à vérifier)" else "",
                        color = if (l.optBoolean("douteux")) Palette.orange else KP.texte)
                }
            },
            confirmButton = { TextButton(onClick = { facture.value = null }) { Text("Fermer") } },
        )
    }
}
