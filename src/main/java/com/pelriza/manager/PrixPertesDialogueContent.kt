/*
 * Renders the full-screen dialogue for loss prices: a status area, three buttons that start an
 * invoice upload, one card per uploaded invoice coloured by its read status, a percentage markup
 * field, a scrollable editor with one block per product, and Close and Save buttons. All state
 * lives in the caller's MutableState and SnapshotStateList parameters, so edits here write
 * straight into them, and the caller's callbacks (prendre, the file launcher, fermer) do the
 * actual work. Saving gathers the parallel product lists by index and hands them, with the markup,
 * to enregistrer on the given coroutine scope.
 */
package com.pelriza.manager

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Dialogue «Prix des pertes». */
@Composable
internal fun PrixPertesDialogue(
    message: MutableState<String?>,
    info: MutableState<String?>,
    lecture: MutableState<Boolean>,
    prendre: (Boolean) -> Unit,
    fichier: ManagedActivityResultLauncher<String, Uri?>,
    factures: MutableState<List<JSONObject>>,
    facture: MutableState<JSONObject?>,
    majoration: MutableState<String>,
    noms: SnapshotStateList<String>,
    sources: SnapshotStateList<String>,
    prix: SnapshotStateList<String>,
    par: SnapshotStateList<String>,
    piece: SnapshotStateList<String>,
    portion: SnapshotStateList<String>,
    fermer: () -> Unit,
    portee: CoroutineScope,
    restoId: String,
) {
    // systemBarsPadding keeps the content clear of the status and navigation bars, since the
    // column fills the whole screen.
    Column(
        Modifier.fillMaxSize().background(KP.fond)
            .systemBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
            Text("Prix des pertes", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // message and info are shown only when non-null, so the caller hides them by setting
            // them to null.
            message.value?.let { MessageErreur(it) }
            info.value?.let { Text(it, color = Palette.vert) }
            // While lecture is true the spinner appears and all three upload buttons are disabled,
            // so a second upload cannot start during a send.
            if (lecture.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("  Envoi de la facture…", color = KP.gris)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // prendre gets false for the photo button and true for the gallery button; what
                // each value triggers is up to the caller.
                BoutonKP("Photo", enabled = !lecture.value,
                    modifier = Modifier.weight(1f)) { prendre(false) }
                BoutonKP("Galerie", enabled = !lecture.value,
                    modifier = Modifier.weight(1f)) { prendre(true) }
                BoutonKP("Fichier", enabled = !lecture.value,
                    modifier = Modifier.weight(1f)) { fichier.launch("*/*") }
            }
            // Suivi des factures : chaque envoi avec son statut — la lecture
            // prend 2 à 3 minutes, le résultat attend ici.
            // statut : "lecture" | "lue" | sinon échec
            factures.value.forEach { h ->
                val stat = h.optString("statut")
                val resu = h.o("resultat")
                val lin = resu?.a("lignes").objets()
                // Counts result lines whose douteux flag is true; optBoolean gives false when the
                // key is absent.
                val douteux = lin.count { it.optBoolean("douteux") }
                // For example, "lue" with 2 doubtful lines gives orange, "lue" with none gives
                // green, "lecture" gives blue, and any other status, a missing one included, gives
                // red.
                val couleur = when (stat) {
                    "lecture" -> Palette.bleu
                    "lue" -> if (douteux > 0) Palette.orange else Palette.vert
                    else -> Palette.rouge
                }
                // Only an invoice with status "lue" is clickable; tapping it stores the whole JSON
                // object in facture for the caller to show.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(KP.carte)
                        .clickable(enabled = stat == "lue") { facture.value = h }
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(h.s("nom") ?: "Facture", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                    // For a failed read, the stored error is shown only if it has no "/" and is
                    // shorter than 90 characters; a 120-character error, or one containing a
                    // slash, falls back to the generic text. The saved count uses optInt, so a
                    // missing "enregistres" key, or a null result lookup, shows 0.
                    Text(when (stat) {
                        "lecture" ->
                            "Lecture en cours : 2 à 3 minutes. Tu peux quitter la page, tu recevras une notification."
                        "lue" -> {
                            val n = h.o("resultat")?.optInt("enregistres") ?: 0
                            "$n prix enregistrés" +
                                (if (douteux > 0) " · $douteux à vérifier (prix pas crédible, pas enregistré)" else "") +
                                " · touche pour voir et corriger"
                        }
                        else -> "Pas lue : ${h.s("erreur")
                            ?.let { if ("/" in it || it.length >= 90) null else it }
                            ?: "la lecture n'a pas abouti"}. " +
                            "Réessaie avec une photo plus nette, bien à plat."
                    }, color = couleur, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(
                "La lecture prend 2 à 3 minutes. Tu peux quitter la page ou l'appli : " +
                        "la facture reste ici et tu reçois une notification quand ses prix sont enregistrés.",
                fontSize = 12.sp, color = KP.gris,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Gonfler les prix de", fontSize = 15.sp)
                // Every keystroke goes straight into majoration as raw text; the value is not
                // parsed or checked here.
                ChampKP(majoration.value, { majoration.value = it }, "0",
                    modifier = Modifier.width(80.dp))
                Text("%", fontSize = 15.sp)
            }
            Text(
                "Ajouté à tous les prix pour le coût des pertes (ex. 10 % pour la TVA, la " +
                        "main-d'oeuvre ou une marge). 0 = les prix de la facture.",
                fontSize = 12.sp, color = KP.gris,
            )
            // weight(1f) gives the product list all the height that is left over, so the list
            // scrolls while the Close and Save row stays at the bottom.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Index i picks the same product from every parallel list, so prix, par, piece,
                // portion and sources must each be at least as long as noms.
                noms.indices.forEach { i ->
                    BlocKP {
                        ProduitPrixBlock(i, noms, sources, prix, par, piece, portion)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BoutonKP("Fermer", modifier = Modifier.weight(1f)) { fermer() }
                BoutonKP("Enregistrer", modifier = Modifier.weight(1f)) {
                    // Builds one map per product, keyed by the names the save expects; sources is
                    // left out here and passed as its own list.
                    val mapProduits = noms.indices.map { i ->
                        mapOf(
                            "nom" to noms[i],
                            "prix" to prix[i],
                            "par" to par[i],
                            "poidsPieceG" to piece[i],
                            "poidsPortionG" to portion[i],
                        )
                    }
                    // The markup is passed both as its state and as a string, with a blank field
                    // sent as "0"; "Prix enregistrés" is passed along with info and message.
                    portee.enregistrer(
                        restoId, noms, prix, par, piece, portion, sources, majoration,
                        info, message, mapProduits, "Prix enregistrés",
                        majoration.value.ifBlank { "0" })
                }
            }
    }
}
