/*
 * Shows a restaurant's cleaning tasks, reading and writing them at `url` through
 * `Api.tabletteLire` and `Api.tabletteEnvoyer`. `MenageView` keeps all state in remembered holders
 * and passes them to section helpers. Every action goes through `envoyer`, which posts and then
 * reloads with `charger`, so the lists always come from the server. `vue` picks one of three
 * views: the week, one week of history located by `lundiHisto`, or the summary. A tap sets
 * `photoPour`, an effect turns it into the `photoApres` callback, and a photo taken or picked then
 * reaches that callback through `recevoir`. Days are ISO "yyyy-MM-dd" strings, compared as plain
 * strings.
 */
package com.pelriza.manager

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ménage : tâches du jour et de la semaine, cochées avec photo, historique semaine par semaine, bilan.

/** Ménage d'un restaurant, lu sur l'adresse de son écran. Avec [avec] (la tablette), celui qui coche choisit son
 *  prénom dans l'équipe ; sinon c'est le prénom du compte, qui peut aussi modifier les tâches. */
@Composable
fun MenageView(url: String, avec: Boolean = false) {
    val portee = rememberCoroutineScope()
    val ctx = LocalContext.current
    val taches = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val choix = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val equipe = remember { mutableStateOf<List<String>>(emptyList()) }
    val photoObligatoire = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Counts consecutive failed loads; `charger` resets it to 0 on success.
    val echecs = remember { mutableStateOf(0) }
    val prenom = remember { mutableStateOf("") }
    // "semaine", "historique", or any other value for the summary.
    val vue = remember { mutableStateOf("semaine") }
    // Week offset for history: 0 is the current week, -1 the one before.
    val semaineHisto = remember { mutableStateOf(0) }
    val mois = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val bilan = remember { mutableStateOf<JSONObject?>(null) }
    val menuPour = remember { mutableStateOf<JSONObject?>(null) }
    val photoPour = remember { mutableStateOf<JSONObject?>(null) }
    val lieuDe = remember { mutableStateOf<JSONObject?>(null) }
    val photosDe = remember { mutableStateOf<JSONObject?>(null) }
    // While set, the photo sheet is shown and `recevoir` passes the next photo to this callback
    // instead of the form.
    val photoApres = remember { mutableStateOf<((ByteArray?) -> Unit)?>(null) }
    // An action waiting for a name; `nommer` sets it on the tablet when a team exists, otherwise
    // it runs the action at once with the account's first name.
    val qui = remember { mutableStateOf<((String) -> Unit)?>(null) }
    val autre = remember { mutableStateOf(false) }
    // Tâche ouverte dans le formulaire ; un objet vide pour une nouvelle tâche.
    val edition = remember { mutableStateOf<JSONObject?>(null) }
    val texte = remember { mutableStateOf("") }
    val jour = remember { mutableStateOf("") }
    val periode = remember { mutableStateOf("") }
    // New place photo for the form; `recevoir` also resets `retiree` to false whenever a new one
    // arrives.
    val nouvelle = remember { mutableStateOf<ByteArray?>(null) }
    val retiree = remember { mutableStateOf(false) }
    val calendrier = remember { mutableStateOf(false) }
    val fichier = remember { mutableStateOf<Uri?>(null) }
    // Only the account view, not the tablet, gets the edit menu on tasks.
    val valideur = !avec

    // Une photo prise va à la tâche qui l'attend (feuille ouverte), sinon au formulaire.
    val recevoir: (ByteArray) -> Unit = { b ->
        val apres = photoApres.value
        if (apres != null) { photoApres.value = null; apres(b) } else { nouvelle.value = b; retiree.value = false }
    }
    // The file comes from `fichier`; conversion runs in `portee`, and a null JPEG is dropped.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = fichier.value
        if (ok && u != null) portee.launch { Photos.jpeg(ctx, u)?.let(recevoir) }
    }
    val galerie = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) portee.launch { Photos.jpeg(ctx, u)?.let(recevoir) }
    }
    // true opens the gallery; false makes a file, stores it for the callback, then opens the
    // camera.
    val prendre: (Boolean) -> Unit = { g ->
        if (g) galerie.launch("image/*") else Photos.fichier(ctx).let { fichier.value = it; camera.launch(it) }
    }
    // Sur la tablette, le prénom est demandé à chaque fois.
    val nommer: ((String) -> Unit) -> Unit = { action ->
        if (avec && equipe.value.isNotEmpty()) qui.value = action else action(prenom.value)
    }
    // A task with no "day" takes the service day; clearing `nouvelle` and `retiree` keeps an
    // earlier photo out of this form. An object without "id" is treated as a new task.
    val ouvrirEdition: (JSONObject) -> Unit = { t ->
        texte.value = t.optString("text"); jour.value = s(t, "day") ?: jourService(); periode.value = t.optString("period")
        nouvelle.value = null; retiree.value = false; edition.value = t
    }

    // On the tablet `prenom` stays empty, because a name is picked for each check.
    LaunchedEffect(url) {
        if (!avec) prenom.value = Api.monPrenom()
        charger(url, taches, choix, equipe, photoObligatoire, message, echecs)
    }
    // Runs on every change of view, so history and the summary are fetched afresh each time they
    // open.
    LaunchedEffect(vue.value) {
        when (vue.value) {
            "historique" -> menageViewChargerMois(semaineHisto, url, mois, message)
            "bilan" -> try { bilan.value = JSONObject(Api.tabletteLire(url, "menage/bilan.json")) } catch (e: Exception) { message.value = e.message }
        }
    }
    // Toucher une tâche ouvre la feuille photo ; la réponse la coche.
    LaunchedEffect(photoPour.value) {
        // Clearing at once lets a later tap on the same task change the state again and restart
        // this effect.
        val t = photoPour.value ?: return@LaunchedEffect
        photoPour.value = null
        // The photo may be null, and the toggle is then sent without one; otherwise it goes as
        // Base64 without line breaks under "photo".
        photoApres.value = { ph ->
            nommer { n ->
                envoyer(portee, url, taches, choix, equipe, photoObligatoire, message, echecs, "menage/toggle",
                    mapOf("id" to s(t, "id"), "from" to n) + (ph?.let { mapOf("photo" to android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP)) } ?: emptyMap()))
            }
        }
    }

    // Zero-padded year-month-day strings sort in date order, so plain string comparison orders
    // days.
    val auj = jourService()
    LazyColumn(Modifier.fillMaxSize()) {
        item { with(MenageViewItem(vue)) { Content() } }
        message.value?.let { m -> item { Box(Modifier.padding(16.dp)) { MessageErreur(m) } } }
        when (vue.value) {
            "semaine" -> {
                // Overdue tasks count as today; a task without "day" gives "", which sorts first
                // and so also lands today.
                val duJour = taches.value.filter { menageViewJour(it) <= auj }
                val aVenir = taches.value.filter { menageViewJour(it) > auj }
                section("Aujourd'hui", "afaire") {
                    with(MenageTasksSection(duJour.filter { !fait(it) }, auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom,
                        taches, choix, equipe, message, echecs, valideur, lieuDe, photosDe)) { Content() }
                    SeparateurKP()
                    // A new task starts on today's service day.
                    LigneKP("Nouvelle tâche", null, Icons.Filled.Add, Palette.bleu, false,
                        onClick = { ouvrirEdition(JSONObject().put("day", auj)) })
                    SeparateurKP()
                    LigneKP("Une autre tâche faite", "ajoutée au jour et cochée", Icons.Filled.TaskAlt, Palette.vert, false,
                        onClick = { autre.value = true })
                }
                // The section appears only when the server lists choices.
                if (choix.value.isNotEmpty()) section("Au choix", "choix") {
                    with(MenageChoicesSection(choix.value, portee, url, auj, taches, choix, equipe, photoObligatoire, message, echecs)) { Content() }
                }
                val faites = duJour.filter { fait(it) }
                if (faites.isNotEmpty()) section("Faites", "faites") {
                    MenageFaitesSection(faites, auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom,
                        taches, choix, equipe, message, echecs, valideur, lieuDe, photosDe).invoke(this)
                }
                // One section per distinct future day, ascending, keyed "v" plus the day.
                aVenir.map { menageViewJour(it) }.distinct().sorted().forEach { j ->
                    section(jourLong(j), "v$j") {
                        MenageAVenirSection(aVenir, j, auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom,
                            taches, choix, equipe, message, echecs, valideur, lieuDe, photosDe).invoke(this)
                    }
                }
            }
            "historique" -> {
                // Below, the seven days from that week's Monday get a section only if `mois` holds
                // a task for them.
                item { Column { MenageSectionHisto(portee, url, semaineHisto, mois, message) } }
                (0..6).map { ajouterJours(lundiHisto(semaineHisto), it) }.filter { j -> mois.value.any { menageViewJour(it) == j } }.forEach { j ->
                    section(jourLong(j), "h$j") {
                        MenageSectionLignes(mois, j, auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom,
                            taches, choix, equipe, message, echecs, valideur, lieuDe, photosDe)
                    }
                }
            }
            else -> bilan.value?.let { b ->
                section("Les 7 derniers jours", "bilan") {
                    MenageSectionCompteurs(b, b.i("pct"))
                    // One line per person with their count; a missing "n" shows 0.
                    b.a("parPersonne").objets().forEach {
                        Text("${it.optString("nom")} : ${it.optInt("n")}", Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                }
            }
        }
    }

    // Dismissing clears the callback, so the pending check or addition is dropped.
    photoApres.value?.let { f -> Dialog({ photoApres.value = null }) { MenagePhotoSheet(prendre, f, photoObligatoire, photoApres).Content() } }
    qui.value?.let { action ->
        DialogueChoix("Qui a fait la tâche ?", equipe.value.map { n -> Choix(n) { action(n) } }) { qui.value = null }
    }
    // "Put back to do" appears only on done tasks and sends the same toggle with the account's
    // name.
    menuPour.value?.let { t ->
        DialogueChoix(t.optString("text"), listOfNotNull(
            Choix("Modifier") { ouvrirEdition(t) },
            if (fait(t)) Choix("Remettre à faire") {
                envoyer(portee, url, taches, choix, equipe, photoObligatoire, message, echecs, "menage/toggle", mapOf("id" to s(t, "id"), "from" to prenom.value))
            } else null,
        )) { menuPour.value = null }
    }
    // Full-screen pager with as many pages as the task's "photos" count.
    photosDe.value?.let { t ->
        Dialog({ photosDe.value = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            HorizontalPager(rememberPagerState { t.optInt("photos") }, Modifier.fillMaxSize().background(Color.Black)) { page ->
                PhotoPage(t, url)(this, page)
            }
        }
    }
    // Index 0 is the place photo.
    lieuDe.value?.let { t ->
        Dialog({ lieuDe.value = null }) { AsyncImage(photoUrl(url, t, 0), "Photo de l'endroit", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
    if (autre.value) {
        // Order is text, then the photo sheet, then the name, then `addMenage`.
        DialogueSaisie("Une autre tâche faite", "Elle s'ajoute au ménage du jour, cochée.", "", "Ex : vitres de l'entrée",
            { autre.value = false }) { tx ->
            photoApres.value = { ph -> nommer { n -> portee.launch { addMenage(url, tx, n, ph, taches, choix, equipe, photoObligatoire, message, echecs) } } }
        }
    }
    edition.value?.let { t ->
        val fermer = { edition.value = null }
        Dialog(fermer, DialogProperties(usePlatformDefaultWidth = false)) {
            // Presence of "id" chooses between add (with "from") and edit (with "id"); "lieu" is
            // sent only when a photo came back.
            editionTache(fermer, if (s(t, "id") == null) "Nouvelle tâche" else "Modifier la tâche", { tx, j, p, ph ->
                val corps = mapOf("text" to tx, "day" to j, "period" to p) + (ph?.let { mapOf("lieu" to it) } ?: emptyMap())
                if (s(t, "id") == null) envoyer(portee, url, taches, choix, equipe, photoObligatoire, message, echecs, "menage/add", corps + ("from" to prenom.value))
                else envoyer(portee, url, taches, choix, equipe, photoObligatoire, message, echecs, "menage/edit", corps + ("id" to s(t, "id")))
            }, texte, jour, periode, nouvelle, retiree, if (t.optBoolean("lieu")) photoUrl(url, t, 0) else null, calendrier, prendre)()
        }
        // The picker writes its date into `jour` over the open form.
        if (calendrier.value) Calendrier(jour) { calendrier.value = false }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Calendrier(jour: MutableState<String>, fermer: () -> Unit) {
    // An unparsable `jour` gives null, so no date is preselected.
    val etat = rememberDatePickerState(dateDe(jour.value)?.time)
    // OK writes the selection if there is one; the dialog closes in both cases.
    DatePickerDialog(fermer, { TextButton({ etat.selectedDateMillis?.let { jour.value = isoDe(Date(it)) }; fermer() }) { Text("OK") } }) {
        DatePicker(etat)
    }
}

/** Une tâche : cocher (toucher), ses photos, l'endroit, le menu de celui qui peut la modifier. [histo] : ligne de
 *  l'historique, qu'on ne coche plus. */
@Composable
internal fun menageViewLigne(
    auj: String, menuPour: MutableState<JSONObject?>, prendre: (Boolean) -> Unit, portee: CoroutineScope, url: String,
    photoObligatoire: MutableState<Boolean>, photoPour: MutableState<JSONObject?>, prenom: MutableState<String>,
    taches: MutableState<List<JSONObject>>, choix: MutableState<List<JSONObject>>, equipe: MutableState<List<String>>,
    message: MutableState<String?>, echecs: MutableState<Int>, valideur: Boolean, lieuDe: MutableState<JSONObject?>,
    photosDe: MutableState<JSONObject?>, tache: JSONObject, histo: Boolean = false,
) {
    val fait = fait(tache)
    val n = tache.optInt("photos")
    // Parts are joined with " · ", e.g. "Soir · fait par N à 14:05 · 2 photos"; with no part the
    // subtitle is null. "pas faite" shows only in history for past days. "at" is read as epoch
    // milliseconds.
    val sous = listOfNotNull(
        when (s(tache, "period")) { "midi" -> "Midi"; "soir" -> "Soir"; else -> null },
        if (fait) "fait par ${tache.optString("by")}" + (tache.d("at")?.let { " à " + SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(it.toLong())) } ?: "")
        else if (histo && menageViewJour(tache) < auj) "pas faite" else null,
        if (n > 0) "$n photo" + (if (n > 1) "s" else "") else null,
    ).joinToString(" · ").ifEmpty { null }
    LigneKP(tache.optString("text"), sous, if (fait) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        if (fait) Palette.vert else if (histo) Palette.rouge else KP.gris, false,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The thumbnail is photo 1, the first photo of the work done.
                if (n > 0) AsyncImage(photoUrl(url, tache, 1), "Photo du travail fait", Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                if (tache.optBoolean("lieu")) IconButton({ lieuDe.value = tache }) { Icon(Icons.Filled.Place, "Endroit", tint = Palette.bleu) }
                if (valideur && !histo) IconButton({ menuPour.value = tache }) { Icon(Icons.Filled.MoreVert, "Menu", tint = KP.gris) }
            }
        },
        onClick = when {
            // A done task opens its photos only if it has some; history rows that are not done
            // cannot be tapped; any other row starts the photo-and-check flow.
            fait -> if (n > 0) ({ photosDe.value = tache }) else null
            histo -> null
            else -> ({ photoPour.value = tache })
        })
}

/** Tâches du jour et à venir, tâches au choix, équipe et photo obligatoire, lus sur l'écran du restaurant. */
internal suspend fun charger(
    url: String, taches: MutableState<List<JSONObject>>, choix: MutableState<List<JSONObject>>, equipe: MutableState<List<String>>,
    photoObligatoire: MutableState<Boolean>, message: MutableState<String?>, echecs: MutableState<Int>,
) {
    try {
        // Success sets all four lists, resets `echecs` and clears the error; any failure
        // increments `echecs` and keeps the old lists.
        val d = JSONObject(Api.tabletteLire(url, "menage/taches.json"))
        taches.value = d.a("taches").objets()
        choix.value = d.a("choix").objets()
        equipe.value = d.a("equipe").textes()
        photoObligatoire.value = d.optBoolean("photoObligatoire")
        echecs.value = 0
        message.value = null
    } catch (e: Exception) {
        echecs.value++
        message.value = e.message
    }
}

/** Envoie une action de ménage à l'écran puis relit les tâches. */
internal fun envoyer(
    portee: CoroutineScope, url: String, taches: MutableState<List<JSONObject>>, choix: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>, photoObligatoire: MutableState<Boolean>, message: MutableState<String?>,
    echecs: MutableState<Int>, chemin: String, corps: Map<String, Any?>,
) {
    portee.launch {
        try {
            // Reload failures are handled inside `charger`; only a failed send reaches the catch
            // below.
            Api.tabletteEnvoyer(url, chemin, corps)
            charger(url, taches, choix, equipe, photoObligatoire, message, echecs)
        } catch (e: Exception) {
            message.value = e.message
        }
    }
}

/** Tâches de la semaine [semaineHisto] (0 : celle-ci, -1 : la précédente…). */
internal suspend fun menageViewChargerMois(
    semaineHisto: MutableState<Int>, url: String, mois: MutableState<List<JSONObject>>, message: MutableState<String?>,
) {
    try {
        // The week is requested by its Monday in ISO form.
        mois.value = JSONObject(Api.tabletteLire(url, "menage/historique.json?du=" + lundiHisto(semaineHisto))).a("taches").objets()
    } catch (e: Exception) {
        message.value = e.message
    }
}

/** Carte du ménage sur l'attente de la tablette : les tâches du jour qui restent ; la toucher ouvre le ménage. */
@Composable
fun MenageAccueilTablette(taches: List<JSONObject>, ouvrir: () -> Unit) {
    // Same rule as the week view: not done, with a day on or before the service day.
    val reste = taches.filter { !fait(it) && menageViewJour(it) <= jourService() }
    // Nothing is drawn when nothing remains.
    if (reste.isEmpty()) return
    TextButton(ouvrir) {
        // Cut to one line however many tasks remain.
        Text("Ménage : ${reste.size} à faire · " + reste.joinToString(", ") { it.optString("text") }, maxLines = 1)
    }
}

@Composable
internal fun Compteur(valeur: String, libelle: String, couleur: Color, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valeur, color = couleur, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(libelle, color = KP.gris, fontSize = 13.sp)
    }
}

/** Titre numéroté d'une étape du formulaire. */
@Composable
internal fun Etape(n: Int, titre: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(Palette.bleu), contentAlignment = Alignment.Center) {
            Text("$n", color = Color.White, fontWeight = FontWeight.Bold)
        }
        Text(titre, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * False when "done" is missing.
 */
internal fun fait(tache: JSONObject): Boolean = tache.optBoolean("done")
/**
 * "" when "day" is missing, which sorts before any date.
 */
internal fun menageViewJour(tache: JSONObject): String = tache.optString("day")
/** Photo [n] d'une tâche : 0 celle de l'endroit, 1… celles du travail fait. */
internal fun photoUrl(url: String, tache: JSONObject, n: Int): String = url.trimEnd('/') + "/menage/photo/" + s(tache, "id") + "/" + n

internal fun isoDe(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(d)
/**
 * Returns null for any unparsable text.
 */
internal fun dateDe(iso: String): Date? = try { SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).parse(iso) } catch (_: Exception) { null }
/**
 * Calendar carries month and year changes; text that does not parse is returned unchanged.
 */
internal fun ajouterJours(iso: String, n: Int): String =
    dateDe(iso)?.let { isoDe(Calendar.getInstance().apply { time = it; add(Calendar.DATE, n) }.time) } ?: iso
/** « Mardi 4 mars » */
internal fun jourLong(iso: String): String =
    dateDe(iso)?.let { SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(it).replaceFirstChar { c -> c.uppercase() } } ?: iso
/** Lundi (ISO) de la semaine [semaineHisto] : 0 celle du jour de service, -1 la précédente… */
internal fun lundiHisto(semaineHisto: MutableState<Int>): String {
    // Throws if `jourService()` is not ISO. For a Thursday, dayOfWeek is 4, so 3 days back gives
    // Monday; an offset of -1 then moves one week earlier.
    val j = java.time.LocalDate.parse(jourService())
    return j.minusDays(j.dayOfWeek.value - 1L).plusWeeks(semaineHisto.value.toLong()).toString()
}
