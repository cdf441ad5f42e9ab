/*
 * Computes and runs the review hunt: a team member leaves, then reports the number of scans on
 * return. departEnCours treats a departure as current for 45 minutes, unless a later return
 * exists. AvisView polls the tablet every 15 s and shows the day and month goals, the hunt button,
 * the latest reviews and CalendrierAvis. FenetreAvis sends either the departure or the return. On
 * close, AvisView increments relire, which restarts polling for an immediate refresh.
 * CalendrierAvis fetches one month of daily counts per navigation. RappelAvis and AnnonceAvis only
 * render and call their callbacks.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Départ de la chasse aux avis en cours : moins de 45 min, sans retour posé après lui. */
private fun departEnCours(d: JSONObject?): JSONObject? {
    // There is no hunt without avisDernier.depart.
    val dep = d?.o("avisDernier")?.o("depart") ?: return null
    val ret = d.o("avisDernier")?.o("retour")
    // A departure without "at" counts as 0.0, so the elapsed time is huge and it is never in
    // progress.
    val at = dep.d("at") ?: 0.0
    // 45 * 60 * 1000 = 2,700,000 ms. A departure 30 min ago passes, but a return stamped 10 min
    // after it ends the hunt. A return with no "at" (0.0) or an earlier time leaves it running,
    // and an equal time ends it.
    return dep.takeIf { System.currentTimeMillis() - at < 45 * 60 * 1000 && (ret == null || (ret.d("at") ?: 0.0) < at) }
}

/** Avis du jour face à l'objectif du jour, et ceux du mois face à l'objectif du mois s'il est connu.
 *  `kp` : couleurs de l'appli, sinon celles de la tablette. */
@Composable
fun ObjectifAvisBloc(bons: Int, objectifJour: Int, mauvais: Int, nouveauxMois: Int?, objectifMois: Int?, titre: Boolean, kp: Boolean) {
    val encre = if (kp) KP.texte else Inox.encre
    val pale = if (kp) KP.gris else Inox.pale
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (titre) Text("Avis du jour", color = pale, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            // The count turns green once it reaches the daily goal.
            Text("$bons", color = if (bons >= objectifJour) Palette.vert else encre, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text(" / $objectifJour", color = pale, fontSize = 18.sp)
            if (mauvais > 0) Text("  · $mauvais mauvais", color = Palette.rouge, fontSize = 14.sp)
        }
        // The fraction is clamped to 0..1, so 5 reviews against a goal of 3 show a full bar.
        // AvisView passes a goal of at least 1.
        LinearProgressIndicator({ (bons.toFloat() / objectifJour).coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = Palette.vert)
        // The month line needs both figures and a positive monthly goal.
        if (nouveauxMois != null && objectifMois != null && objectifMois > 0)
            Text("$nouveauxMois / $objectifMois ce mois", color = pale, fontSize = 14.sp)
    }
}

/** Fenêtre « Chercher des avis » : qui part, ou au retour, le nombre de scans. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FenetreAvis(url: String, donnees: JSONObject?, bandeau: Bandeau, fermer: () -> Unit) {
    val portee = rememberCoroutineScope()
    // Recomputed on each recomposition, so the dialog flips to the return form as soon as a
    // departure appears in donnees.
    val dep = departEnCours(donnees)
    val choisis = remember { mutableStateOf(setOf<String>()) }
    // n is the scan count picked by a preset button and autre is the free entry. Both are shared
    // with FenetreAvisScanButtons.
    val n = remember { mutableStateOf<Int?>(null) }
    val autre = remember { mutableStateOf("") }
    var saisie by remember { mutableStateOf(false) }
    Dialog(fermer) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(KP.fond).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val espace = Arrangement.spacedBy(10.dp)
            if (dep != null) {
                // Blank names are dropped. With none left, the question omits " de …".
                val qui = textes(dep.a("noms")).filter { it.isNotBlank() }.joinToString(", ")
                Text("Retour${if (qui.isNotEmpty()) " de $qui" else ""} : combien de scans ?", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = espace, verticalArrangement = espace) {
                    FenetreAvisScanButtons(n, autre)
                    // "Autre" shows as active only while free entry is open and no preset is
                    // picked. Tapping it clears the preset.
                    GrosBouton("Autre", actif = saisie && n.value == null, modifier = Modifier.width(110.dp)) { saisie = true; n.value = null }
                }
                // Plus de 4 scans : saisie libre, ouverte par « Autre ».
                if (saisie) ChampKP(autre.value, { autre.value = it.filter(Char::isDigit) }, "Nombre de scans",
                    options = KeyboardOptions(keyboardType = KeyboardType.Number))
                // Free entry wins over the preset: autre "7" with n 2 gives 7. An empty entry, or
                // one too long for an Int, falls back to n.
                val v = autre.value.toIntOrNull() ?: n.value
                BoutonKP("Valider", enabled = v != null) {
                    if (v != null) portee.launch { FenetreAvisEnvoiRetour(url, v, dep, bandeau, qui, fermer) }
                }
            } else {
                Text("Qui part chercher des avis ?", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = espace, verticalArrangement = espace) {
                    // Each tap toggles that person in or out of the chosen set.
                    for (p in textes(donnees?.a("equipe"))) GrosBouton(p, actif = p in choisis.value, modifier = Modifier) {
                        choisis.value = if (p in choisis.value) choisis.value - p else choisis.value + p
                    }
                }
                // This button has no enabled check, so it can be pressed with nobody chosen.
                BoutonKP("C'est parti") { portee.launch { FenetreAvisEnvoiDepart(url, bandeau, fermer, choisis) } }
            }
            TextButton(fermer, Modifier.align(Alignment.End)) { Text("Annuler") }
        }
    }
}

/** Rappel sur l'attente de la tablette après un départ : toucher ouvre le retour, la croix le ferme. */
@Composable
fun RappelAvis(noms: String, ouvrir: () -> Unit, fermer: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.orange.copy(alpha = 0.18f))
            .clickable(onClick = ouvrir).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Star, null, tint = Palette.orange)
        Text("$noms cherche des avis : touche ici au retour", Modifier.weight(1f).padding(horizontal = 10.dp),
            color = KP.texte, fontSize = 16.sp)
        IconButton(fermer) { Icon(Icons.Filled.Close, "Fermer", tint = KP.gris) }
    }
}

/** Annonce plein écran des nouveaux avis (notés, en ordre chronologique) ; un toucher la ferme. */
@Composable
fun AnnonceAvis(nouveaux: List<JSONObject>, total: Int?, fermer: () -> Unit) {
    // Closes by itself after 20 s. A new nouveaux list restarts the timer, and a tap or dismiss
    // closes it sooner.
    LaunchedEffect(nouveaux) { delay(20_000); fermer() }
    Dialog(fermer, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Color(0xFF101D33)).clickable { fermer() }.padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(if (nouveaux.size > 1) "${nouveaux.size} nouveaux avis !" else "Nouvel avis !",
                color = Palette.orange, fontSize = 46.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            // Only the last three entries are shown, which are the newest given chronological
            // order.
            for (a in nouveaux.takeLast(3)) {
                // A missing star count gives an empty string.
                Text("★".repeat(a.i("stars") ?: 0), color = Palette.orange, fontSize = 38.sp)
                a.s("text")?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center) }
            }
            // The total is hidden when it is null or 0.
            total?.takeIf { it > 0 }?.let { Text("$it avis en tout", color = Color.White.copy(0.75f), fontSize = 20.sp) }
        }
    }
}

/** Calendrier des avis reçus par jour, mois par mois (décalage ≤ 0 depuis le mois en cours). */
@Composable
private fun CalendrierAvis(url: String) {
    // 0 is the current month and each step back subtracts one.
    val decalage = remember { mutableStateOf(0L) }
    // The base month comes from the service day. At 03:00 on the first of a month, it is still the
    // previous month.
    val mois = YearMonth.from(LocalDate.parse(jourService())).plusMonths(decalage.value)
    var jours by remember { mutableStateOf<JSONObject?>(null) }
    // The effect reloads when the url or the month changes. A failure leaves jours null, so every
    // day shows "·".
    LaunchedEffect(url, mois) {
        // YearMonth prints as "yyyy-MM" in the query.
        jours = try { JSONObject(Api.tabletteLire(url, "avis/mois.json?mois=$mois")).o("jours") } catch (_: Exception) { null }
    }
    Carte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back has no lower limit.
            IconButton({ decalage.value-- }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mois précédent", tint = Palette.bleu) }
            Text(mois.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRANCE)).replaceFirstChar { it.uppercase() },
                Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
            // Going forward stops at the current service month (decalage 0).
            IconButton({ if (decalage.value < 0) decalage.value++ }) { CalendrierAvisNextIcon(decalage) }
        }
        // Lundi en premier ; une case par jour avec le nombre d'avis reçus.
        val cases = List<Int?>(mois.atDay(1).dayOfWeek.value - 1) { null } + (1..mois.lengthOfMonth())
        // chunked(7) can leave a short last week. getOrNull leaves its missing columns empty.
        for (semaine in cases.chunked(7)) Row {
            for (i in 0 until 7) Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                semaine.getOrNull(i)?.let { j ->
                    val n = jours?.o(mois.atDay(j).toString())?.i("n") ?: 0
                    Text("$j", color = KP.gris, fontSize = 11.sp)
                    Text(if (n > 0) "$n" else "·", color = if (n > 0) Palette.vert else KP.gris, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Avis : objectif du jour et du mois, chasse aux avis (départ, retour et scans), derniers avis,
 *  calendrier. Sur la tablette, la chasse se lance depuis l'entête. */
@Composable
fun AvisView(url: String, tablette: Boolean = false) {
    var donnees by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var relire by remember { mutableIntStateOf(0) }
    var fenetre by remember { mutableStateOf(false) }
    val bandeau = remember { Bandeau() }
    // Incrementing relire cancels this loop and starts a new one that fetches at once. A failed
    // fetch keeps the last donnees and shows the error.
    LaunchedEffect(url, relire) {
        while (true) {
            try { donnees = Api.tablette(url); message = null } catch (e: Exception) { message = e.message }
            delay(15_000)
        }
    }
    val d = donnees
    // today is used only when its "day" equals the current service day, so a previous day's
    // figures show as zero.
    val today = d?.o("avis")?.o("today")?.takeIf { it.s("day") == jourService() }
    val mois = d?.o("avisMonth")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BandeauVue(bandeau)
        MessageErreur(message)
        // The loader shows only before the first result and while there is no error.
        if (d == null && message == null) Box(Modifier.padding(30.dp)) { Chargement() }
        Carte {
            // "good" falls back to "n" when absent, as on the waiting screen.
            val bons = listOf("midi", "soir").sumOf { today?.o(it)?.let { s -> s.i("good") ?: s.i("n") } ?: 0 }
            val mauvais = listOf("midi", "soir").sumOf { today?.o(it)?.i("bad") ?: 0 }
            // The daily goal defaults to 3 and is raised to at least 1, so 0 becomes 1. The app
            // palette is used except on the tablet.
            ObjectifAvisBloc(bons, maxOf(1, mois?.i("dailyGoal") ?: 3), mauvais, mois?.i("monthNewCount"), mois?.i("goal"), true, !tablette)
            Text("${today?.i("scans") ?: 0} scans aujourd'hui", color = KP.gris, fontSize = 14.sp)
        }
        // Off the tablet only. The label says whether a departure is still in progress.
        if (!tablette) GrosBouton(if (departEnCours(d) != null) "Avis en cours" else "Chercher des avis", Palette.orange) { fenetre = true }
        val derniers = d?.o("avis")?.a("latest").objets()
        if (derniers.isNotEmpty()) Carte {
            Text("Derniers avis", fontWeight = FontWeight.Bold, color = KP.texte)
            for (a in derniers) {
                Text("★".repeat(a.i("stars") ?: 0), color = Palette.orange)
                a.s("text")?.takeIf { it.isNotBlank() }?.let { Text(it, color = KP.texte, fontSize = 14.sp) }
            }
        }
        CalendrierAvis(url)
    }
    // Closing the dialog increments relire, so the outcome appears without waiting 15 s.
    if (fenetre) FenetreAvis(url, d, bandeau) { fenetre = false; relire++ }
}
