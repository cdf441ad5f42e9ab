/*
 * Shows and edits a restaurant's automatic cleaning for its manager. Every change is posted to the
 * server: the settings, a task's day, tasks read from a paper list, and marking a photo handled.
 * The object the server returns replaces `m` whole, so the screen always redraws from server
 * state. A photo goes from the camera or gallery through `lire` to `Api.image`, and that reply
 * also replaces `m`. The dialogs open from the state holders `heureSaisie`, `jourDe` and `lueId`.
 */
package com.pelriza.manager

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lowercase day names, which are the values stored per task in the "jours" object; they are
 * capitalised only for display.
 */
private val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

/** Ménage automatique d'un restaurant (gérant) : réglages, tâches à tirer, listes papier lues, tirage. */
@Composable
fun MenageAutoView(rid: String) {
    val portee = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Null until the first load succeeds; while it is null the screen shows only the loading
    // indicator or the error.
    val m = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val heureSaisie = remember { mutableStateOf(false) }
    val jourDe = remember { mutableStateOf<String?>(null) }
    // True while a photo is being sent; it is passed to the task section.
    val lecture = remember { mutableStateOf(false) }
    val nouvelle = remember { mutableStateOf("") }
    val lue = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // A non-null id opens the dialog listing `lue`; closing the dialog clears both.
    val lueId = remember { mutableStateOf<String?>(null) }
    // TakePicture reports only success or failure, so the file handed to the camera is kept here
    // for the result callback.
    val fichier = remember { mutableStateOf<Uri?>(null) }

    // La photo d'une liste papier part au serveur, qui la fait lire.
    val lire: (Uri) -> Unit = { u ->
        portee.launch {
            // Reset below after success or after a caught failure.
            lecture.value = true
            try {
                // If `Photos.jpeg` gives null, nothing is sent and `m` stays as it was.
                Photos.jpeg(ctx, u)?.let { m.value = Api.image("api/manager/restaurants/$rid/menage-auto/photo", it) }
            } catch (e: Exception) {
                message.value = e.message
            }
            lecture.value = false
        }
    }
    // A cancelled or failed capture (ok false) is ignored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> fichier.value?.let { if (ok) lire(it) } }
    // GetContent gives null when the user backs out, and then nothing is read.
    val galerie = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u -> u?.let(lire) }
    // true opens the gallery; false makes a fresh file, stores it in `fichier` before launching
    // the camera.
    val prendre: (Boolean) -> Unit = { g ->
        if (g) galerie.launch("image/*") else Photos.fichier(ctx).let { fichier.value = it; camera.launch(it) }
    }

    // Keyed on `rid`, so another restaurant reloads; the request itself runs in `portee`.
    LaunchedEffect(rid) { chargerMenageAuto(portee, rid, m, message) }
    val mv = m.value
    if (mv == null) {
        // The error replaces the loading indicator only if loading failed before any object
        // arrived.
        message.value?.let { Box(Modifier.padding(16.dp)) { MessageErreur(it) } } ?: Chargement()
        // Stops here because the sections and dialogs below all read `mv`.
        return
    }
    // Task texts shared by the task section, the draw section and the "Ajouter" merge below.
    val taches = mv.a("taches").textes()
    LazyColumn(Modifier.fillMaxSize()) {
        // A later error shows above the content, which stays visible.
        message.value?.let { item { Box(Modifier.padding(16.dp)) { MessageErreur(it) } } }
        section(null, "reglages") {
            with(MenageAutoSectionContent(mv, portee, rid, m, message, mv.optInt("maxi"), heureSaisie)) { Content() }
        }
        section("Tâches", "taches") {
            with(MenageAutoViewSection(mv, taches, jourDe, portee, rid, m, message, lecture, prendre, nouvelle)) { SectionNonPlanifiee() }
        }
        // One section per paper photo, keyed by its id so list items keep their identity.
        mv.a("photos").objets().forEach { av ->
            section("Liste papier", "photo-" + av.optString("id")) { PertesMenageSection(av, portee, rid, lue, lueId, m)(this) }
        }
        section("Aujourd'hui", "tirage") {
            with(MenageAutoTirageSection(mv, mv, taches, portee, rid, info, m, message)) { Content() }
            info.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Palette.vert) }
        }
    }

    if (heureSaisie.value) {
        // Only the "heure" key is posted; the reply replaces the whole object.
        DialogueSaisie("Heure du tirage", null, mv.optString("heure"), "HH:MM", { heureSaisie.value = false }) {
            reglerMenageAuto(portee, rid, m, message, mapOf("heure" to it))
        }
    }
    // Holds the text of the task whose day is being chosen.
    jourDe.value?.let { t ->
        val jours = mv.o("jours") ?: JSONObject()
        // The current "jours" object is copied through its text form so `mv` itself is not
        // changed; the task gets a one-day array, e.g. "Sols" → ["mardi"].
        DialogueChoix("Jour de « $t »", JOURS.map { j ->
            Choix(j.replaceFirstChar(Char::uppercase)) { reglerMenageAuto(portee, rid, m, message, mapOf("jours" to JSONObject(jours.toString()).put(t, org.json.JSONArray().put(j)))) }
        } + Choix("Aucun jour choisi") {
            // "No day chosen" removes the task's key from the copy.
            reglerMenageAuto(portee, rid, m, message, mapOf("jours" to JSONObject(jours.toString()).apply { remove(t) }))
        }) { jourDe.value = null }
    }
    lueId.value?.let { id ->
        val fermer = { lueId.value = null; lue.value = emptyList() }
        AlertDialog(fermer, title = { Text("Tâches lues sur ta photo") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (lue.value.isEmpty()) item { Text("Aucune tâche lue.") }
                    items(lue.value) { PertesMenageItemText(it.optString("texte"))(this) }
                }
            },
            confirmButton = {
                TextButton({
                    // Read tasks are appended and duplicates dropped, e.g. ["Sols"] + ["Sols",
                    // "Vitres"] gives ["Sols", "Vitres"]; the full list is posted.
                    reglerMenageAuto(portee, rid, m, message, mapOf("taches" to (taches + lue.value.map { it.optString("texte") }).distinct()))
                    // Posted as a separate coroutine, so the two replies can arrive in either
                    // order and the last one sets `m`.
                    traitee(portee, rid, m, id)
                    fermer()
                }, enabled = lue.value.isNotEmpty()) { Text("Ajouter") }
            },
            dismissButton = { TextButton(fermer) { Text("Fermer") } })
    }
}

// Ouvre l'écran « Ménage automatique » du restaurant
internal fun ouvrirMenageAuto(nav: Nav?, rid: String?) {
    // With no `nav` nothing opens; `rid` is asserted non-null when the screen is composed.
    nav?.ouvrir("Ménage automatique") { MenageAutoView(rid!!) }
}

/** Lit les réglages et le résumé du ménage automatique. */
fun chargerMenageAuto(portee: CoroutineScope, rid: String, m: MutableState<JSONObject?>, message: MutableState<String?>) {
    portee.launch {
        try {
            m.value = Api.obj("api/manager/restaurants/$rid/menage-auto")
            // A successful load clears any earlier error.
            message.value = null
        } catch (e: Exception) {
            message.value = e.message
        }
    }
}

/** Envoie un réglage du ménage automatique ; la réponse (tout l'objet) remplace [m]. */
fun reglerMenageAuto(portee: CoroutineScope, rid: String, m: MutableState<JSONObject?>, message: MutableState<String?>, c: Map<String, Any>) {
    portee.launch {
        try {
            m.value = Api.obj("api/manager/restaurants/$rid/menage-auto", "POST", c)
            message.value = null
        } catch (e: Exception) {
            message.value = e.message
        }
    }
}

/** Une photo de liste papier est traitée : elle quitte la liste. */
fun traitee(portee: CoroutineScope, rid: String, m: MutableState<JSONObject?>, id: String) {
    portee.launch {
        try {
            // A failure is dropped silently: `message` is untouched and the photo stays listed.
            m.value = Api.obj("api/manager/restaurants/$rid/menage-auto", "POST", mapOf("traitee" to id))
        } catch (_: Exception) {
        }
    }
}
