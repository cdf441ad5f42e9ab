/*
 * Shows the detail screen of one delivery note and sends every change to the server.
 * LivraisonDetail loads the note as JSON and keeps all screen state in remembered MutableStates.
 * It lays out a LazyColumn of sections and opens a dialog whenever one of those states is set.
 * Each server call goes through livraisonDetailAct, which replaces the whole note with the
 * server's reply, so the screen recomposes from that new JSON. Line rows report taps through
 * callbacks, and livraisonDetailMaj turns those into POSTs on the line. Validation is sent only
 * when no line is left "a_faire" or "barree"; otherwise the screen scrolls to that line and makes
 * it blink.
 */
package com.pelriza.manager

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Photos du bon (miniatures cliquables) + ajout d'une page du bon.
object LivraisonDetailPages {
    /**
     * Draws the page thumbnails and the "add a page" row. A thumbnail tap puts the full-size URL
     * into grand, which LivraisonDetail shows in a Dialog. choixPage opens the camera/gallery
     * choice.
     */
    @Composable
    fun ColumnScope.Content(lv: JSONObject, fini: Boolean, restoId: String, id: String, grand: MutableState<String?>, choixPage: MutableState<Boolean>) {
        val pages = lv.jsonArray("pages").objets()
        // The row appears only when the note has extra pages. A note with only its main photo
        // shows no thumbnail at all, not even page 1.
        if (pages.isNotEmpty()) {
            Row(
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Page 1 is always the main note photo, with a fixed status of "lue". Each extra
                // page is numbered ordre + 1, so a page whose ordre is 2 is labelled "Page 3".
                val tuiles = buildList {
                    // La page 1 = la photo du bon principal (photo_bl)
                    add(Triple(1, lv.stringOrNull("photo_bl"), "lue"))
                    // A missing statut becomes an empty string, so the tile shows neither the
                    // spinner nor the error mark.
                    pages.forEach { add(Triple(it.optInt("ordre") + 1, it.stringOrNull("photo"), it.stringOrNull("statut").orEmpty())) }
                }
                tuiles.forEach { (num, photo, statut) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // Tapping a tile with no photo does nothing; only a tile with a photo
                        // opens the enlarged view.
                        Box(
                            Modifier.size(54.dp, 72.dp).clip(RoundedCornerShape(8.dp)).background(KP.actifFond)
                                .clickable { photo?.let { grand.value = photoLivraison(restoId, id, it) } },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The tile shows the small image from photoMini. The enlarged view
                            // uses photoLivraison with the same key.
                            if (photo != null) AsyncImage(model = photoMini(restoId, id, photo), contentDescription = null,
                                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            // The spinner sits over the thumbnail, if any, while the server is
                            // still reading that page.
                            if (statut == "lecture") CircularProgressIndicator(Modifier.size(20.dp))
                        }
                        // A page in error is labelled, for example, "Page 2 !" in orange instead
                        // of grey.
                        Text("Page $num" + if (statut == "erreur") " !" else "", fontSize = 11.sp,
                            color = if (statut == "erreur") Palette.orange else KP.gris)
                    }
                }
            }
        }
        // Pages supplémentaires en cours de lecture : leurs lignes apparaîtront seules
        if ((lv.intOrNull("pagesEnLecture") ?: 0) > 0) {
            // A missing pagesEnLecture counts as 0, so the notice appears only when the server
            // reports at least one page being read.
            Text("L'IA lit la page suivante… ses lignes vont s'ajouter.", fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // Tant que le bon n'est pas fini : choix d'une page à ajouter
        if (!fini) LigneKP(
            "Ajouter une page du bon",
            if (pages.isEmpty()) "Le bon fait plusieurs pages ? Ses lignes s'ajoutent à la liste." else null,
            Icons.Filled.NoteAdd, Palette.bleu, false, onClick = { choixPage.value = true },
        )

    }
}

// --- Section « suggestions » : les lignes relues par l'IA + boutons. ---
@Composable
internal fun ColumnScope.LivraisonDetailSuggestions(
    suggestions: List<JSONObject>,
    scope: CoroutineScope,
    onChange: () -> Unit,
    restoId: String,
    id: String,
    lState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    copieState: MutableState<Boolean>,
) {
    // Each suggestion is drawn as its own block with two buttons. The caller adds this section
    // only when there are suggestions and the note is not finished.
    for (sg in suggestions) {
        // Any type other than "sur_bon" is shown as a possibly forgotten line. Its main button
        // then reads "Ajouter la ligne" instead of confirming.
        val surBon = sg.s("type") == "sur_bon"
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        ) {
            Text(if (surBon) "Il est bien sur le bon" else "Peut-être oublié",
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = if (surBon) Palette.vert else Palette.orange)
            val des = sg.optString("designation")
            val q = sg.d("quantite")
            // The quantity suffix is added only when the suggestion carries a numeric quantite.
            // Otherwise only the designation is shown.
            Text(des + (q?.let { " ×${qteTexte(it)}" } ?: ""),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            val code = sg.s("code")
            if (code != null)
                Text("Réf. $code", color = KP.gris, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The click lambda is remembered and keyed on the scope, callback, ids and the
                // suggestion object, so a new suggestion JSON gets a fresh lambda. Acceptance goes
                // through acceptSuggestion, and its reply replaces the note in lState.
                BoutonKP(if (surBon) "Oui, il y est" else "Ajouter la ligne",
                    modifier = Modifier.weight(1f), onClick = remember(scope, onChange, restoId, id, sg) { {
                        livraisonDetailAct(scope, onChange, lState, messageState, copieState) { acceptSuggestion(restoId, id, sg) }
                    } })
                BoutonKP("Ignorer", couleur = KP.gris, modifier = Modifier.weight(1f),
                    onClick = remember(scope, onChange, restoId, id, sg) { {
                        livraisonDetailAct(scope, onChange, lState, messageState, copieState) {
                            // Ignoring POSTs action "ignorer" on this suggestion's id. The reply
                            // must be the updated note, because livraisonDetailAct stores it in
                            // lState.
                            Api.obj("api/livraisons/$restoId/$id/suggestions/${sg.optInt("id")}", "POST",
                                mapOf("action" to "ignorer"))
                        }
                    } })
            }
        }
    }
    // This reminder is drawn once, after all the suggestion blocks.
    Text("L'IA a relu le bon en détail. Vérifie sur le papier avant d'ajouter.",
        color = KP.gris, fontSize = 12.sp,
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp))
}

/**
 * Section listing the lines of a delivery: crossed-out lines are shown with [LigneBarree],
 * the others with [LigneProduit] inside a box that can be scrolled into view.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.LivraisonDetailLignes(
    lignes: List<JSONObject>,
    fini: Boolean,
    portee: CoroutineScope,
    quandChange: () -> Unit,
    restoId: String,
    id: String,
    demandeurs: MutableMap<Int, BringIntoViewRequester>,
    lState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    copieState: MutableState<Boolean>,
    alerteState: MutableState<Int?>,
    clignoteState: MutableState<Boolean>,
    suivanteState: MutableState<Int?>,
    lv: JSONObject,
    photo: (Boolean) -> Unit,
    cibleState: MutableState<Pair<String, Int?>>,
    choixPhotoLigneState: MutableState<JSONObject?>,
    grandState: MutableState<String?>,
    problemePourState: MutableState<JSONObject?>,
    nomPourState: MutableState<JSONObject?>,
    menuPourState: MutableState<JSONObject?>,
) {
    // Binds the screen's fixed arguments so that each row callback only states the line and the
    // fields to POST.
    fun maj(l: JSONObject, corps: Map<String, Any?>) =
        livraisonDetailMaj(restoId, id, portee, quandChange, lState, messageState, copieState, l, corps)
    // Draws a separator before every line except the first.
    lignes.forEachIndexed { i, l ->
        if (i > 0) SeparateurKP(16)
        // Struck-out lines ("barree" or "barree_ok") use the compact LigneBarree row and get no
        // BringIntoViewRequester.
        if (l.barree()) {
            // The three callbacks set the line state in order. Confirming sets "barree_ok",
            // "Arrivé" sets "a_faire" back, and "Annuler" sets "barree" again.
            LigneBarree(
                l, fini,
                { maj(l, mapOf("etat" to "barree_ok")) },
                { maj(l, mapOf("etat" to "a_faire")) },
                { maj(l, mapOf("etat" to "barree")) },
            )
        } else {
            // The requester is kept per line id in the screen-wide map, so valider can later bring
            // this exact row on screen. Struck-out lines never get an entry, so for them the
            // lookup in valider finds nothing.
            val demandeur = demandeurs.getOrPut(l.optInt("id")) { BringIntoViewRequester() }
            val ligneId = l.optInt("id")
            // The alerted line is tinted red (stronger while blinking), the next line to check blue.
            val fond = if (alerteState.value == ligneId) {
                // While a line is alerted, its background alternates between 0.28 and 0.1 alpha of
                // red each time clignote flips.
                Palette.rouge.copy(alpha = if (clignoteState.value) 0.28f else 0.1f)
            } else if (suivanteState.value == ligneId) {
                // The next line to check is the first "a_faire" line when the note was last
                // loaded. It is tinted light blue unless it is also the alerted line.
                Palette.bleu.copy(alpha = 0.14f)
            } else {
                Color.Transparent
            }
            // The requester is attached to the tinted Box, so bringIntoView scrolls this whole row
            // into the viewport.
            Box(Modifier.bringIntoViewRequester(demandeur).background(fond)) {
                // When photoObligatoire is missing, a photo is treated as required.
                val photoFacultative = !lv.optBoolean("photoObligatoire", true)
                // The callbacks are passed by position in LigneProduit's parameter order: recu,
                // photo, photos, choice, enlarge, quantity, remark, name, menu, à revoir. The
                // quantity callback sends qte_lue and adds "quantite" to remarque_type only when
                // the count differs from qte_bl. For example, bl 10 and read 8 adds it, while read
                // 10, or an unparsable entry sent as null, removes it.
                LigneProduit(
                    restoId, id, l, fini, photoFacultative,
                    { maj(l, mapOf("etat" to "recu")) },
                    { cibleState.value = "ligne" to l.optInt("id"); photo(false) },
                    { choixPhotoLigneState.value = l },
                    { choix ->
                        livraisonDetailAct(portee, quandChange, lState, messageState, copieState) {
                            // choix is the index into PROBLEMES taken from the dropdown.
                            appliquerChoix(restoId, id, l, choix)
                        }
                    },
                    { grandState.value = it },
                    { qte ->
                        maj(l, mapOf(
                            "qte_lue" to qte,
                            "remarque_type" to avecType(l, "quantite", qte != null && qte != d(l, "qte_bl")),
                        ))
                    },
                    { problemePourState.value = l },
                    { nomPourState.value = l },
                    { menuPourState.value = l },
                    { maj(l, mapOf("etat" to "a_faire")) },
                )
            }
        }
    }
}

/** Détail d'un bon de livraison : en-tête, pages, message au fournisseur, suggestions, lignes à vérifier. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun LivraisonDetail(restoId: String, id: String, quandChange: () -> Unit) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val portee = rememberCoroutineScope()
    // Stays null until the first load succeeds. After that, every successful action replaces it
    // with the server's copy of the note.
    val lState = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val copie = remember { mutableStateOf(false) }
    // URL of the photo shown full size; null hides the viewer.
    val grand = remember { mutableStateOf<String?>(null) }
    val choixPage = remember { mutableStateOf(false) }
    val choixPhotos = remember { mutableStateOf(false) }
    val ajout = remember { mutableStateOf(false) }
    // Lets a validated note be edited again. While it is true, fini is false and the editing
    // controls come back.
    val corriger = remember { mutableStateOf(false) }
    val confirmerSuppression = remember { mutableStateOf(false) }
    val commentaire = remember { mutableStateOf(false) }
    // Id of the line that blinks after a refused validation; null when nothing blinks.
    val alerte = remember { mutableStateOf<Int?>(null) }
    val clignote = remember { mutableStateOf(false) }
    // Target of the next photo taken: "page" adds a page to the note, and "ligne" with an id sets
    // that line's photo. Each menu entry sets it just before it calls photo().
    val cible = remember { mutableStateOf<Pair<String, Int?>>("page" to null) }
    val choixPhotoLigne = remember { mutableStateOf<JSONObject?>(null) }
    val problemePour = remember { mutableStateOf<JSONObject?>(null) }
    val nomPour = remember { mutableStateOf<JSONObject?>(null) }
    val menuPour = remember { mutableStateOf<JSONObject?>(null) }
    // Row requesters by line id, kept across recompositions so valider can reach rows created
    // earlier.
    val demandeurs = remember { mutableMapOf<Int, BringIntoViewRequester>() }
    val etatListe = rememberLazyListState()
    // Shortcut so that each action only gives the suspend call whose reply is the updated note.
    fun act(action: suspend () -> JSONObject) = livraisonDetailAct(portee, quandChange, lState, message, copie, action)
    // Loads the note once per id; a failure leaves lState null and shows the error.
    LaunchedEffect(id) {
        try { lState.value = Api.obj("api/livraisons/$restoId/$id") } catch (e: Exception) { message.value = e.message }
    }
    // La photo va à la cible choisie : une ligne (sa photo) ou le bon (une page de plus).
    val photo = rememberPhoto { jpeg ->
        val (type, lid) = cible.value
        // Uploads the JPEG to the line's photo endpoint or as a new page, depending on cible at
        // the moment the photo arrives. The reply replaces the note.
        act { Api.image(if (type == "ligne") "api/livraisons/$restoId/$id/lignes/$lid/photo" else "api/livraisons/$restoId/$id/pages", jpeg) }
    }
    // Before the note loads, shows a spinner if there is no error yet and the error message
    // otherwise. Nothing below runs in either case.
    val lv = lState.value ?: return if (message.value == null) Chargement() else MessageErreur(message.value)
    val validee = lv.s("statut") == "validee"
    // The note is finished, with no edit controls, only when it is validated and not being
    // corrected.
    val fini = validee && !corriger.value
    val lignes = lv.a("lignes").objets()
    val suggestions = lv.a("suggestions").objets()
    // Recomputed for each new note object. It holds the id of the first "a_faire" line, or null
    // when there is none.
    val suivante = remember(lv) { mutableStateOf(lignes.firstOrNull { it.s("etat") == "a_faire" }?.optInt("id")) }
    // Validation : s'il reste une ligne à vérifier, elle clignote en rouge, amenée à l'écran.
    fun valider(indexLignes: Int) {
        // Lines that are "a_faire" or unconfirmed "barree" block validation; "barree_ok" lines do
        // not.
        val reste = lignes.firstOrNull { it.s("etat") == "a_faire" || it.s("etat") == "barree" }
        // With nothing left to check, POSTs the validation. The reply replaces the note, so its
        // statut becomes the server's.
        if (reste == null) act { Api.obj("api/livraisons/$restoId/$id/valider", "POST") }
        else portee.launch {
            // Marks the blocking line so that its row turns red.
            alerte.value = reste.optInt("id")
            // First scrolls the LazyColumn to the lines section item, then asks the row's
            // requester to bring the row itself into view. The requester step is skipped for a
            // struck-out line, since it has none.
            etatListe.animateScrollToItem(indexLignes)
            demandeurs[reste.optInt("id")]?.bringIntoView()
            // Six flips of 300 ms each make about 1.8 s of blinking. The even count leaves
            // clignote at its starting value before the alert is cleared.
            repeat(6) { clignote.value = !clignote.value; delay(300) }
            alerte.value = null
        }
    }
    // The order of items here must match the count in indexLignes: header, pages, then the
    // optional error, message and suggestions blocks.
    LazyColumn(Modifier.fillMaxSize(), state = etatListe, contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Column { LivraisonDetailHeader(lv, restoId, id, grand, lignes) } }
        item { Column { with(LivraisonDetailPages) { Content(lv, fini, restoId, id, grand, choixPage) } } }
        // The error appears as its own list item, right after the pages.
        message.value?.let { item { with(LivraisonDetailErrorItem) { Content(it) } } }
        // The supplier message section exists only once the note is validated. A missing "resume"
        // gives an empty text.
        if (validee) section("Message au fournisseur", "message") {
            LivraisonDetailMessageSection(lv.s("resume") ?: "", ctx, copie, choixPhotos)(this)
        }
        // Suggestions are hidden once the note is finished, and shown again while it is being
        // corrected.
        if (suggestions.isNotEmpty() && !fini) section("Suggestions", "suggestions") {
            LivraisonDetailSuggestions(suggestions, portee, quandChange, restoId, id, lState, message, copie)
        }
        // Index of the lines section: 2 fixed items plus one for each optional block shown before
        // it. For example, with an error shown, the note validated and no suggestions, it is 2 + 2
        // = 4.
        val indexLignes = 2 + listOf(message.value != null, validee, suggestions.isNotEmpty() && !fini).count { it }
        section("Lignes du bon", "lignes") {
            LivraisonDetailLignes(lignes, fini, portee, quandChange, restoId, id, demandeurs, lState, message, copie,
                alerte, clignote, suivante, lv, photo, cible, choixPhotoLigne, grand, problemePour, nomPour, menuPour)
            // Adding a line is offered only while the note is not finished; the separator is
            // skipped when the list is empty.
            if (!fini) {
                if (lignes.isNotEmpty()) SeparateurKP()
                LivraisonDetailAddButton(ajout)(this)
            }
        }
        section(null, "actions") {
            // Before validation, the action row shows the server's "restantes" count, 0 when
            // missing. Once validated, it shows either the correction controls or the "Corriger"
            // entry.
            if (!validee) LigneKP("Valider la livraison", "${lv.i("restantes") ?: 0} ligne(s) à vérifier",
                Icons.Filled.CheckCircle, Palette.vert, false) { valider(indexLignes) }
            else if (corriger.value) LivraisonDetailCorrect(corriger)
            else LigneKP("Corriger le bon", null, Icons.Filled.Edit, Palette.bleu, false) { corriger.value = true }
            SeparateurKP()
            // The current comment, if any, is shown as the row's subtitle.
            LigneKP("Commentaire pour le fournisseur", lv.s("commentaire"), Icons.Filled.Comment, Palette.bleu, false) {
                commentaire.value = true
            }
            SeparateurKP()
            LivraisonDetailDelete(confirmerSuppression)
        }
        // After validation, a wrapping row of end items follows, and tapping one of them enlarges
        // its photo.
        if (validee) item {
            FlowRow(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp), Arrangement.spacedBy(10.dp)) {
                LivraisonsEcranFinItems(lignes, { grand.value = it }, restoId, id)
            }
        }
    }
    // Same helper as in LivraisonDetailLignes, for the dialogs below.
    fun maj(l: JSONObject, corps: Map<String, Any?>) =
        livraisonDetailMaj(restoId, id, portee, quandChange, lState, message, copie, l, corps)
    // Full-size viewer: tapping the image or outside it clears grand and closes it.
    grand.value?.let { url ->
        Dialog(onDismissRequest = { grand.value = null }) {
            AsyncImage(url, null, Modifier.fillMaxWidth().clickable { grand.value = null }, contentScale = ContentScale.Fit)
        }
    }
    // Both choices point cible at the note before launching the picker: false from the camera
    // choice, true from the gallery choice.
    if (choixPage.value) DialogueChoix("Ajouter une page du bon", listOf(
        Choix("Prendre la photo") { cible.value = "page" to null; photo(false) },
        Choix("Choisir dans la galerie") { cible.value = "page" to null; photo(true) },
    )) { choixPage.value = false }
    if (choixPhotos.value) ChoixPhotos(restoId, lv) { choixPhotos.value = false }
    // Adds a line with its designation and the quantity on the note; the quantity is null when the
    // field could not be read as a number.
    if (ajout.value) AjoutLigne({ ajout.value = false }) { des, qte ->
        act { Api.obj("api/livraisons/$restoId/$id/lignes", "POST", mapOf("designation" to des, "qte_bl" to qte)) }
    }
    // Adding a photo from this dialog points cible at this line. Deleting passes the photo id from
    // PhotosLigne, where -1 is the main photo.
    choixPhotoLigne.value?.let { l -> PhotosLigne(restoId, id, l, { choixPhotoLigne.value = null }, { grand.value = it },
        { cible.value = "ligne" to l.optInt("id"); photo(false) }) { pid -> act { deleteLignePhoto(restoId, id, l, pid) } } }
    // Edits the free remark for the supplier, pre-filled with the current one; DialogueSaisie
    // sends the trimmed text.
    problemePour.value?.let { l ->
        DialogueSaisie("Remarque pour le fournisseur", l.optString("designation"), l.s("remarque") ?: "", "Ce qui ne va pas",
            { problemePour.value = null }) { maj(l, mapOf("remarque" to it)) }
    }
    // Renames the line; the dialog starts with the current designation.
    nomPour.value?.let { l ->
        DialogueSaisie("Nom du produit", null, l.optString("designation"), "Nom", { nomPour.value = null }) {
            maj(l, mapOf("designation" to it))
        }
    }
    // Overflow menu of a line: photos, strike it out as "barree", or DELETE it. The DELETE reply
    // must be the updated note.
    menuPour.value?.let { l ->
        DialogueChoix(l.optString("designation"), listOf(
            Choix("Photos de la ligne") { choixPhotoLigne.value = l },
            Choix("Barrer : pas livré, pas réclamé") { maj(l, mapOf("etat" to "barree")) },
            Choix("Supprimer la ligne", danger = true) {
                act { Api.obj("api/livraisons/$restoId/$id/lignes/${l.optInt("id")}", "DELETE") }
            },
        )) { menuPour.value = null }
    }
    // The comment is sent through commenterLivraison, and its reply replaces the note like any
    // other action.
    if (commentaire.value) DialogueSaisie("Commentaire pour le fournisseur", "Gardé avec la commande de ce fournisseur.",
        lv.s("commentaire") ?: "", "Commentaire", { commentaire.value = false }) { t -> act { commenterLivraison(restoId, id, t) } }
    // Deletion does not go through act because no note comes back. On success it refreshes the
    // caller and goes back; on failure the error is shown.
    if (confirmerSuppression.value) Confirmer("Supprimer ce bon de livraison ?", "Supprimer", { confirmerSuppression.value = false }) {
        portee.launch {
            try { Api.obj("api/livraisons/$restoId/$id", "DELETE"); quandChange(); nav.retour() }
            catch (e: Exception) { message.value = e.message }
        }
    }
}

/** Lance [action] (un appel qui rend la livraison à jour) : la livraison est reprise, le message effacé. */
internal fun livraisonDetailAct(
    portee: CoroutineScope,
    quandChange: () -> Unit,
    lState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    copieState: MutableState<Boolean>,
    action: suspend () -> JSONObject,
) {
    // Every change to the note takes the same path: run the call, then take its reply as the new
    // state of the whole note.
    portee.launch {
        try {
            // The reply replaces the note only on success; on failure the old note stays and only
            // the message changes.
            lState.value = action()
            // Le message au fournisseur a pu changer : « Copié » ne vaut plus.
            copieState.value = false
            // Clears any earlier error, then tells the caller that the note changed so lists
            // elsewhere can refresh.
            messageState.value = null
            quandChange()
        } catch (e: Exception) { messageState.value = e.message }
    }
}

/** Met à jour la ligne [l] avec [corps] ({etat}, {qte_lue, remarque_type}, {remarque}, {designation}). */
internal fun livraisonDetailMaj(
    restoId: String, id: String, portee: CoroutineScope, quandChange: () -> Unit, lState: MutableState<JSONObject?>,
    messageState: MutableState<String?>, copieState: MutableState<Boolean>, l: JSONObject, corps: Map<String, Any?>,
) = livraisonDetailAct(portee, quandChange, lState, messageState, copieState) {
    // Every line update is a POST of only the given fields to that line's endpoint.
    Api.obj("api/livraisons/$restoId/$id/lignes/${l.optInt("id")}", "POST", corps)
}

/** Problèmes qu'on signale sur une ligne : type de remarque et libellé. */
internal val PROBLEMES = listOf("pas_recu" to "Pas reçu", "abime" to "Abîmé ou périmé", "erreur" to "Mauvais produit",
    "prix" to "Erreur de prix")

/** Applique à la ligne [l] le problème n° [choix] de [PROBLEMES] : pas reçu, ou reçu avec cette remarque. */
internal suspend fun appliquerChoix(restoId: String, id: String, l: JSONObject, choix: Int): JSONObject {
    // choix must be a valid index into PROBLEMES; the dropdown passes indexes from PROBLEMES
    // itself.
    val type = PROBLEMES[choix].first
    // "Pas reçu" only changes the state. Any other problem marks the line received and adds its
    // type, so "prix" plus "abime" becomes "prix,abime".
    val corps = if (type == "pas_recu") mapOf("etat" to "pas_recu")
        else mapOf("etat" to "recu", "remarque_type" to avecType(l, type, true))
    return Api.obj("api/livraisons/$restoId/$id/lignes/${l.optInt("id")}", "POST", corps)
}

/** Les types de remarque de la ligne (« remarque_type », séparés par des virgules). */
internal fun typesRemarque(l: JSONObject) = (l.s("remarque_type") ?: "").split(",").filter { it.isNotBlank() }

/** Les types de remarque de [l], avec [type] ou sans ; null quand il n'en reste aucun. */
internal fun avecType(l: JSONObject, type: String, avec: Boolean): String? =
    (typesRemarque(l) - type).let { if (avec) it + type else it }.joinToString(",").ifEmpty { null }

/** Ligne barrée : pas livrée et pas réclamée (état « barree », ou « barree_ok » une fois confirmée). */
internal fun JSONObject.barree() = s("etat") == "barree" || s("etat") == "barree_ok"

/** Une ligne barrée : confirmer qu'elle manque, dire qu'elle est arrivée, ou la barrer de nouveau. */
@Composable
internal fun LigneBarree(l: JSONObject, fini: Boolean, confirmer: () -> Unit, arrivee: () -> Unit, barrer: () -> Unit) {
    // "barree_ok" means the missing line is confirmed; plain "barree" still waits for
    // confirmation.
    val ok = l.s("etat") == "barree_ok"
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${l.optString("designation")} ×${qteTexte(l.d("qte_bl"))}", color = KP.gris,
                textDecoration = TextDecoration.LineThrough)
            Text(if (ok) "Pas livré : noté" else "Pas livré ? À confirmer", fontSize = 12.sp,
                color = if (ok) KP.gris else Palette.orange)
        }
        // A finished note shows the struck-out line read-only.
        if (!fini) {
            // OK and Annuler switch the line between "barree" and "barree_ok"; "Arrivé" is offered
            // in both cases.
            if (ok) TextButton(onClick = barrer) { Text("Annuler") } else TextButton(onClick = confirmer) { Text("OK") }
            TextButton(onClick = arrivee) { Text("Arrivé") }
        }
    }
}

/** Une ligne du bon à vérifier : photo, quantités, état, remarques et ses actions tant que le bon n'est pas fini. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LigneProduit(
    restoId: String, id: String, l: JSONObject, fini: Boolean, photoFacultative: Boolean,
    onRecu: () -> Unit, onPhoto: () -> Unit, onPhotos: () -> Unit, onChoix: (Int) -> Unit, onGrand: (String) -> Unit,
    onQuantiteLue: (Double?) -> Unit, onRemarque: () -> Unit, onNom: () -> Unit, onMenu: () -> Unit, onAFaire: () -> Unit,
) {
    // A line with no etat is handled as still to check.
    val etat = l.s("etat") ?: "a_faire"
    var menu by remember { mutableStateOf(false) }
    var quantite by remember { mutableStateOf(false) }
    val photo = l.s("photo")
    // Counts the main photo, if any, plus each entry of "photos", whether or not that entry has a
    // key.
    val nbPhotos = (if (photo != null) 1 else 0) + l.a("photos").objets().size
    val lue = l.d("qte_lue")
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(KP.actifFond).clickable {
                // With a photo, the tap enlarges it; without one, it takes a photo, but only while
                // the note is not finished.
                if (photo != null) onGrand(photoLivraison(restoId, id, photo)) else if (!fini) onPhoto()
            },
            contentAlignment = Alignment.Center,
        ) {
            if (photo != null) AsyncImage(photoMini(restoId, id, photo), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Filled.PhotoCamera, null, tint = KP.gris)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tapping the name opens the rename dialog, only while the note is not finished.
            Text(l.optString("designation"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = !fini, onClick = onNom))
            // The received quantity is added after the note's quantity only once qte_lue is set.
            Text("Sur le bon : ×${qteTexte(l.d("qte_bl"))}" + (lue?.let { " · reçu ×${qteTexte(it)}" } ?: ""),
                color = KP.gris, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (etat == "recu") Puce("Reçu", Palette.vert)
                if (etat == "pas_recu") Puce("Pas reçu", Palette.rouge)
                // Types not listed in PROBLEMES, such as "quantite", are shown with the label
                // "Quantité".
                typesRemarque(l).forEach { t -> Puce(PROBLEMES.firstOrNull { it.first == t }?.second ?: "Quantité", Palette.orange) }
                l.s("remarque")?.let { Puce(it, Palette.orange) }
            }
            // Opens the line's photo dialog; hidden when the line has no photo at all.
            if (nbPhotos > 0) Text("$nbPhotos photo(s)", color = Palette.bleu, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onPhotos))
            // Action buttons are shown only while the note is not finished. Once the line is no
            // longer "a_faire", "Reçu" gives way to "À revoir".
            if (!fini) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Photo obligatoire : « Reçu » prend d'abord la photo du produit.
                if (etat == "a_faire") PetitBouton("Reçu", Palette.vert) { if (photoFacultative || nbPhotos > 0) onRecu() else onPhoto() }
                else PetitBouton("À revoir", KP.gris, onAFaire)
                // The Box anchors the dropdown under the "Problème" button.
                Box {
                    PetitBouton("Problème", Palette.orange) { menu = true }
                    DropdownMenu(menu, { menu = false }) {
                        // The index i is what appliquerChoix uses to find the problem in
                        // PROBLEMES.
                        PROBLEMES.forEachIndexed { i, (_, t) -> DropdownMenuItem({ Text(t) }, { menu = false; onChoix(i) }) }
                        DropdownMenuItem({ Text("Quantité différente") }, { menu = false; quantite = true })
                        DropdownMenuItem({ Text("Autre remarque…") }, { menu = false; onRemarque() })
                    }
                }
                // Opens the line menu held by LivraisonDetail in menuPour.
                IconButton(onClick = onMenu) { Icon(Icons.Filled.MoreVert, "Plus") }
            }
        }
    }
    // A comma is read as a decimal point, so "2,5" gives 2.5. Text that cannot be parsed sends
    // null, which clears qte_lue and the quantity remark.
    if (quantite) DialogueSaisie("Quantité reçue", "Sur le bon : ×${qteTexte(l.d("qte_bl"))}", lue?.let { qteTexte(it) } ?: "",
        "Quantité", { quantite = false }) { onQuantiteLue(it.replace(',', '.').toDoubleOrNull()) }
}

/**
 * Small filled pill that looks like a button, used for the row actions.
 */
@Composable
private fun PetitBouton(texte: String, couleur: Color, onClick: () -> Unit) {
    Text(texte, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(couleur).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp))
}

/** « Ajouter un produit » : la désignation et la quantité du bon. */
@Composable
private fun AjoutLigne(fermer: () -> Unit, valider: (String, Double?) -> Unit) {
    // Both fields start empty each time the dialog is shown.
    var nom by remember { mutableStateOf("") }
    var qte by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Ajouter un produit", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ChampKP(nom, { nom = it }, "Produit")
                // The decimal keyboard still lets a comma through; the confirm button turns it
                // into a point before parsing.
                ChampKP(qte, { qte = it }, "Quantité sur le bon", options = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
        },
        confirmButton = {
            TextButton(onClick = { valider(nom.trim(), qte.replace(',', '.').toDoubleOrNull()); fermer() },
                enabled = nom.isNotBlank()) { Text("Ajouter") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
    )
}

/** Les photos d'une ligne : les voir, en ajouter, en supprimer (pid -1 : la photo principale). */
@Composable
private fun PhotosLigne(
    restoId: String, id: String, l: JSONObject, fermer: () -> Unit, voir: (String) -> Unit, ajouter: () -> Unit,
    supprimer: (Int) -> Unit,
) {
    // The main photo gets pid -1. Other photos keep their index in the "photos" array, so for
    // entries a, (none), c the pids are 0 and 2.
    val photos = listOfNotNull(l.s("photo")?.let { -1 to it }) +
        l.a("photos").objets().mapIndexedNotNull { i, p -> p.s("photo")?.let { i to it } }
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text(l.optString("designation"), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                photos.forEach { (pid, cle) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(photoMini(restoId, id, cle), null, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { voir(photoLivraison(restoId, id, cle)) }, contentScale = ContentScale.Crop)
                        Spacer(Modifier.weight(1f))
                        // Closes the dialog before calling the delete, so the dialog does not show
                        // the old list while the reply arrives.
                        TextButton(onClick = { fermer(); supprimer(pid) }) { Text("Supprimer", color = Palette.rouge) }
                    }
                }
                // Closes, then starts a photo aimed at this line through the caller.
                TextButton(onClick = { fermer(); ajouter() }) { Text("Ajouter une photo") }
            }
        },
        confirmButton = { TextButton(onClick = fermer) { Text("Fermer") } },
    )
}

/** Choix des photos à partager : celles du bon et des lignes, les lignes à problème cochées d'avance. */
@Composable
private fun ChoixPhotos(restoId: String, lv: JSONObject, fermer: () -> Unit) {
    val ctx = LocalContext.current
    val portee = rememberCoroutineScope()
    // Built once per note object: each entry holds the photo key, its label and whether it starts
    // checked.
    val elements = remember(lv) {
        buildList {
            lv.s("photo_bl")?.let { add(Triple(it, "Bon, page 1", false)) }
            // Extra pages are labelled by ordre + 1, as in the thumbnail row; a page without a
            // photo is skipped.
            lv.a("pages").objets().forEach { p -> p.s("photo")?.let { add(Triple(it, "Bon, page ${p.optInt("ordre") + 1}", false)) } }
            // A line's photos start checked when the line is "pas_recu" or has any remark type or
            // free remark.
            lv.a("lignes").objets().forEach { l ->
                val manque = l.s("etat") == "pas_recu" || typesRemarque(l).isNotEmpty() || l.s("remarque") != null
                (listOfNotNull(l.s("photo")) + l.a("photos").objets().mapNotNull { it.s("photo") })
                    .forEach { add(Triple(it, l.optString("designation"), manque)) }
            }
        }
    }
    // The selection is a set of photo keys, so the same key listed twice is checked or unchecked
    // as one.
    val choisis = remember { mutableStateOf(elements.filter { it.third }.map { it.first }.toSet()) }
    // Passed to envoiPhotos; the share button stays disabled while it is true or while nothing is
    // checked.
    val envoi = remember { mutableStateOf(false) }
    // The dismiss button toggles the selection: if every entry is checked it clears the selection,
    // otherwise it checks all of them.
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Photos à partager", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            LazyVerticalGrid(GridCells.Fixed(3), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each grid cell gets its index, the full list and the selection state.
                items(elements.size) { i -> ChoixPhotosItem(i, elements, choisis, restoId, lv) }
            }
        },
        confirmButton = {
            TextButton(onClick = { portee.launch { envoiPhotos(ctx, elements, envoi, choisis, restoId, lv) } },
                enabled = !envoi.value && choisis.value.isNotEmpty()) { Text("Partager") }
        },
        dismissButton = {
            TextButton(onClick = {
                choisis.value = if (choisis.value.size == elements.size) emptySet() else elements.map { it.first }.toSet()
            }) { ChoixPhotosToggleLabel(elements, choisis) }
        },
    )
}
