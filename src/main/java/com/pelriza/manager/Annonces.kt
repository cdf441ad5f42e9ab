/*
 * Decides which full-screen announcements to raise from the screen's JSON data, and draws them.
 * Annonces keeps state across repeated lire calls: the Uber rings already shown, the previous
 * out-of-stock set and the day the review goal was last reached. Each call therefore reacts only
 * to what changed since the previous call. lire publishes through courante and passes the next
 * opening, if any, to its callback for a countdown such as DecompteOuverture. bilanDuLundi builds
 * a weekly cleaning summary once per Monday morning, and reglageEcran lets ecranConfig switch
 * individual sounds and screens off.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.delay
import org.json.JSONObject

// Avertissements plein écran — rappel d'ouverture + ruptures
class Annonces {
    /**
     * Compose state, so setting it recomposes readers; montrer replaces whatever announcement was
     * held, with no queue.
     */
    var courante by mutableStateOf<Annonce?>(null)
    fun montrer(a: Annonce) { courante = a }

    /**
     * Epoch millis until which the opening countdown is withheld; cacherOuverture hides it for 60
     * s, after which the next lire offers it again if the opening is still near.
     */
    private var ouvertureCachee = 0L
    fun cacherOuverture() { ouvertureCachee = System.currentTimeMillis() + 60_000 }

    private var ruptures: Set<String>? = null
    /**
     * Keys are "uber:<id>" for each ring already announced.
     */
    private val vues = LinkedHashSet<String>()                                               // sonneries Uber déjà lues
    /**
     * Empty before the first check, "-" when the goal was not yet met, otherwise the service day
     * when the goal was last reached.
     */
    private var objectifJour = ""
    fun afflux(minutes: Int) { montrer(Annonce("Les commandes arrivent", "dans $minutes min", "touche pour fermer", Color(0xFF3D2A05), Palette.orange, 12)) }
    // ruptures qui viennent de tomber + rappel d'ouverture
    // objectif d'avis du jour atteint — une fiche figée avec un vieux "today" ne déclenche rien
    fun lire(d: JSONObject, cuisine: Boolean, avecDecompte: (Fenetre?) -> Unit) {        // sonneries Uber au fil de l'eau
        val maintenant = System.currentTimeMillis()
        // "at" is compared with epoch millis, so only rings from the last 90 s qualify; a missing
        // "at" reads as 0 and is always too old.
        val nouvelles = d.a("uberLivreur").objets().filter { u ->
            (u.d("at") ?: 0.0).let { maintenant - it < 90_000 } && !vues.contains("uber:${u.opt("id")}")
        }
        // Only the last new ring is shown and marked seen; earlier ones in the same batch stay
        // unmarked and can come back on a later call while still under 90 s.
        nouvelles.lastOrNull()?.let {
            // Marked seen before the sound setting is checked, so a ring with sounds off is still
            // consumed.
            vues.add("uber:${it.opt("id")}")
            if (reglageEcran(d, "sons", "uber")) {
                Sons.uber()
                montrer(Annonce("Livreur Uber arrivé", it.s("name") ?: "Commande Uber", "touche pour fermer", Color(0xFF06312A), Color(0xFF06C167), 60))
            }
        }
        // The kitchen path returns before ruptures and the review goal are updated, and it ignores
        // ouvertureCachee and the "ouverture" setting.
        if (cuisine) { avecDecompte(prochaineOuverture(d)); return }                    // en cuisine : seulement le compte à rebours
        val liste = d.o("ruptures")
        val en = liste?.a("out").objets()
        // "name|kind" keys, so an item moving from "soon" to "stop" counts as a new rupture.
        val cles = en.map { "${it.optString("name")}|${it.optString("kind")}" }.toSet()
        // On the first call ruptures is null, so the current list only becomes the baseline and
        // nothing is announced.
        ruptures?.let { avant ->
            val nouvelles = en.filter { "${it.optString("name")}|${it.optString("kind")}" !in avant }
            if (nouvelles.isNotEmpty() && reglageEcran(d, "sons", "rupture")) {
                // The kind of the first new entry picks the title, subtitle and colours for the
                // whole batch.
                val genre = nouvelles.first().optString("kind")
                Sons.panne()
                val titre = when (genre) { "stop" -> "On ne vend plus"; "soon" -> "Bientôt en rupture"; else -> "Rupture" }
                val texte = nouvelles.joinToString(" · ") { it.optString("name") }
                val sous = (when (genre) { "stop" -> "retiré de la vente"; "soon" -> "il en reste très peu"; else -> "plus de stock" }) + (nouvelles.first().s("by")?.let { " · signalé par $it" } ?: "")
                montrer(Annonce(titre, texte, sous, Color(when (genre) { "stop" -> 0xFF2A2B30; "soon" -> 0xFF3D2A05; else -> 0xFF400D0D }), if (genre == "soon") Palette.orange else Palette.rouge))
            }
        }
        // The baseline is replaced on every call, so an item that leaves the list and returns is
        // announced again.
        ruptures = cles
        val avis = d.o("avis"); val today = avis?.o("today")
        val nb = (today?.o("midi")?.i("n") ?: 0) + (today?.o("soir")?.i("n") ?: 0)
        val objectif = d.o("avisMonth")?.i("dailyGoal") ?: 0
        val jour = jourService()
        // Example: goal 10, first call with nb 4 stores "-"; a later call with nb 10 and today.day
        // equal to jour shows the banner and stores jour, and the next service day can trigger it
        // again.
        if (objectif > 0 && nb >= objectif && today?.s("day") == jour && objectifJour != jour) {
            if (objectifJour.isNotEmpty()) montrer(Annonce("Objectif du jour atteint !", "$nb avis aujourd'hui", "bravo à toute l'équipe", Color(0xFF0D3A1F), Palette.vert, 15))
            objectifJour = jour
        } else if (objectifJour.isEmpty()) objectifJour = if (objectif > 0 && nb >= objectif) jour else "-"
        // The opening is passed only when the hide delay has expired and ecranConfig.ouverture is
        // not false; otherwise the callback gets null.
        avecDecompte(prochaineOuverture(d).takeIf { maintenant > ouvertureCachee && reglageEcran(d, "ouverture") })
    }
}

// ── Annonces ──────

/** Lit un réglage d'affichage (ecranConfig). Oui par défaut. */
fun reglageEcran(d: JSONObject?, section: String, cle: String): Boolean {
    // Any missing level (no data, no ecranConfig, no section, no key) yields true.
    val c = d?.o("ecranConfig") ?: return true
    return c.o(section)?.b(cle) ?: return true
}

fun reglageEcran(d: JSONObject?, cle: String): Boolean =
    d?.o("ecranConfig")?.b(cle) ?: true

/** Le prochain service du jour qui ouvre dans les dix minutes. */
fun prochaineOuverture(d: JSONObject?): Fenetre? {
    val now = System.currentTimeMillis()
    val aujourdhui = fenetresDu(d, LocalDate.now())
    // Keeps openings strictly in the future and at most 600 000 ms away; the list is sorted by
    // debut, so the earliest qualifies. Example: debut = now + 300 000 is kept, and a service that
    // has started is not.
    return aujourdhui.firstOrNull { it.debut - now in 1L..600_000L }
}

/** Grande annonce plein écran auto-masquée (clic pour fermer). */
@Composable
fun AnnonceVue(a: Annonce, fermer: () -> Unit) {
    // Keyed on the announcement value: a new one restarts the timer, for example secondes 20
    // closes after 20 000 ms.
    LaunchedEffect(a) { delay(a.secondes * 1000L); fermer() }
    // Turning off the platform width lets fillMaxSize cover the whole screen.
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(a.fond).clickable { fermer() }.padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(a.titre, color = a.couleur, fontSize = 46.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Text(a.texte, color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            if (a.sous.isNotEmpty()) Text(a.sous, color = Color.White.copy(0.75f), fontSize = 20.sp, textAlign = TextAlign.Center)
        }
    }
}

/** Écran sombre avec décompte, avant l'ouverture. */
@Composable
fun DecompteOuverture(w: Fenetre, cacher: () -> Unit) {
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refreshes maintenant every second so the countdown recomposes; the loop is cancelled when
    // the dialog leaves composition or w changes.
    LaunchedEffect(w) { while (true) { maintenant = System.currentTimeMillis(); delay(1000) } }
    // Whole seconds left, clamped at 0 once the start has passed.
    val s = ((w.debut - maintenant) / 1000).coerceAtLeast(0L)
    Dialog(onDismissRequest = cacher, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Color(0xF2101113)).clickable { cacher() }.padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Le service du ${w.periode} ouvre dans", color = Color.White.copy(0.85f),
                fontSize = 28.sp, textAlign = TextAlign.Center)
            // Example: 125 s left shows "2:05".
            Text("%d:%02d".format(s / 60, s % 60), color = Palette.vert,
                fontSize = 120.sp, fontWeight = FontWeight.Black)
            Text("touche l'écran pour continuer", color = Color.White.copy(0.6f),
                fontSize = 18.sp)
        }
    }
}

/** Bilan ménage de la semaine — le lundi matin. */
suspend fun bilanDuLundi(url: String?): Annonce? {
    val cal = Calendar.getInstance()
    if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) return null
    val h = cal.get(Calendar.HOUR_OF_DAY)
    // Hours 8 to 13 inclusive, so the window runs from 8:00 to 13:59.
    if (h !in 8..13) return null                         // lundi matinée seulement
    val cle = "bilanVu:${LocalDate.now()}"
    // The key includes the date, so the summary appears at most once per day.
    if (Api.prefs.getBoolean(cle, false)) return null    // déjà montré aujourd'hui
    // A null url or a failed read returns null without marking the summary seen, so a later call
    // retries; tabletteLire can also return cached text when offline.
    val txt = try { Api.tabletteLire(url ?: return null, "menage/bilan.json") } catch (_: Exception) { return null }
    val b = try { JSONObject(txt) } catch (_: Exception) { return null }
    // Set before total is checked, so an empty week also counts as shown.
    Api.prefs.edit().putBoolean(cle, true).apply()       // marqué vu, même s'il n'y avait rien
    // A missing "total" reads as 0 and is treated as empty.
    if (b.optInt("total") == 0) return null              // semaine sans tâche
    val pct = b.i("pct")
    val top = b.a("parPersonne").objets().take(3)
        .joinToString(" · ") { "${it.optString("nom")} ${it.optInt("n")}" }
    // Example: pct 80, faits 8, pasFaits 2 gives "80 % fait · 8 faites, 2 pas faites"; without pct
    // the text starts with " · ".
    return Annonce(
        "Bilan ménage de la semaine",
        (pct?.let { "$it % fait" } ?: "") + " · ${b.optInt("faits")} faites, ${b.optInt("pasFaits")} pas faites",
        top.isNotEmpty().let { if (it) "Merci : $top" else "" },
        Color(0xFF0D2A3A), Palette.bleu, 30
    )
}

/** Les fenêtres de service (midi, soir) d'un jour, d'après « fenetres » des données de l'écran. */
fun fenetresDu(d: JSONObject?, jour: LocalDate): List<Fenetre> =
    objets(d?.a("fenetres")).filter { it.s("jour") == jour.toString() }
        .map { Fenetre(jour, it.optLong("debut"), it.optLong("fin"), it.optString("periode")) }
        .sortedBy { it.debut }
