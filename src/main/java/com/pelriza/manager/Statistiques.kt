/*
 * Builds the restaurant statistics screen in Jetpack Compose, together with the pure helpers that
 * sum, compare and format its figures. StatistiquesView keeps a StatsModele per restaurant id and
 * starts loading effects whenever the id, period, channel or repere change. It sums the loaded
 * Journee lists with somme and compares them with the same dates 364 days earlier or with the
 * previous period; while the period is still running, the compared days are cut to the same number
 * of elapsed days. The totals feed a main chart card, a two-column grid of tiles, an index card
 * and optional cards (calendar, services, hours, channels, weekdays, ranking), each drawn by a
 * composable below. Tiles open dialogs such as DetailIndicateur, DetailMasse or the losses dialog
 * through shared MutableState values. The comparison mode, the all-restaurants switch and the
 * index weight are stored in Api.prefs.
 */
package com.pelriza.manager

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.ColumnScope
import java.util.concurrent.CancellationException

/**
 * French locale shared by every formatter below, so weekday and month names come out in French and
 * String.format with it uses a decimal comma.
 */
private val FRL: Locale = Locale.FRANCE

/**
 * Short weekday names in Monday-first order, so index dayOfWeek.value - 1 picks the right one,
 * because java.time numbers Monday as 1.
 */
internal val NOMS_JOURS = listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim")
/**
 * Full lowercase weekday names in the same Monday-first order; CarteSemaine looks them up with the
 * 0..6 weekday index it computes.
 */
internal val LONGS_JOURS = listOf(
    "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche",
)
// Libellés lisibles des canaux, par clé technique.
internal val NOMS_CANAUX = mapOf(
    "sur_place" to "Sur place",
    "emporter" to "À emporter",
    "livraison" to "Livraison",
    "drive" to "Drive",
    "uber" to "Uber Eats",
    "deliveroo" to "Deliveroo",
    "borne" to "Borne",
    "caisse" to "Caisse",
    "web" to "Site web",
    "appli" to "Appli",
    "autre" to "Autre",
)

/**
 * Builds a new DateTimeFormatter with the French locale on each call. Pattern letters follow
 * java.time, so "d MMM" gives the day number and the abbreviated month name.
 */
internal fun fmt(d: LocalDate, motif: String) = d.format(DateTimeFormatter.ofPattern(motif, FRL))
/**
 * French weekday names are lowercase, so the first character is upper-cased; the pattern gives the
 * weekday, the day number and the full month name.
 */
fun jourLongStat(d: LocalDate) = fmt(d, "EEEE d MMMM").replaceFirstChar { it.uppercase() }
fun court(d: LocalDate) = fmt(d, "d MMM")
// Jour de service : jusqu'à 05 h, on compte encore la veille.
fun jourServiceStat(): LocalDate = LocalDateTime.now().minusHours(5).toLocalDate()
/**
 * "LLLL" is the standalone month form, meant for a month shown on its own before the year; the
 * first letter is capitalised as in jourLongStat.
 */
fun titreMois(d: LocalDate) = fmt(d, "LLLL yyyy").replaceFirstChar { it.uppercase() }

internal val JOURS_SEMAINE = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

// ── Agrégation ─────────────────────────────────────────────────────────────
fun somme(l: List<Journee>): ServiceStat {
    // Accumulator for the whole list: each Journee's total is merged in with ajouter, and the two
    // day counters are kept here.
    val a = ServiceStat()
    l.forEach { j ->
        val t = j.total
        // Every day is merged, even one with no orders, so figures carried by such a day still
        // reach the sum.
        a.ajouter(t)
        // Only days with at least one order count as worked days. Example: three days with 40
        // orders and a CA, 0 orders, and 25 orders without a CA give jours = 2 and joursAvecCA =
        // 1, so caComparable returns false.
        if (t.commandes > 0) {
            a.jours++
            // « avec CA » au sens de « pas null » : 0 compte comme de la vraie donnée.
            if (t.caCentimes != null) a.joursAvecCA++
        }
    }
    return a
}

// Le CA n'est comparable que si chaque jour travaillé a un CA saisi.
internal fun caComparable(a: ServiceStat) = a.jours > 0 && a.joursAvecCA == a.jours

// La période d'avant doit couvrir au moins 80 % des jours de la période actuelle.
internal fun comparable(actuel: ServiceStat, avant: ServiceStat) =
    actuel.jours > 0 && avant.jours >= actuel.jours * 0.8

/**
 * Maps a metric to the number that charts and rankings plot. Metrique.ms has no ServiceStat value
 * and yields null, so StatistiquesView swaps it for Metrique.ca before using this for the tiles
 * and charts.
 */
internal fun valeur(a: ServiceStat, m: Metrique): Double? = when (m) {
    Metrique.ca -> a.caCentimes?.let { it / 100.0 }   // null si aucun CA saisi
    Metrique.commandes -> a.commandes.toDouble()
    Metrique.attente -> a.attente
    Metrique.ms -> null
}

/**
 * Turns a value of a metric into display text: the reverse step of valeur for chart labels and
 * rankings.
 */
internal fun texte(v: Double, m: Metrique) = when (m) {
    // The value is in euros here, so it is turned back into whole centimes for euros: 12.5 becomes
    // 1250.
    Metrique.ca -> euros(Math.round(v * 100).toInt())
    Metrique.commandes -> Math.round(v).toString()
    Metrique.attente -> minutesSecondes(v) + " min"
    Metrique.ms -> texteMasse(v)
}

/**
 * Payroll share in percent for a list of day objects: the summed "cout" over the summed "ca".
 * optInt reads missing keys as 0.
 */
internal fun pctMS(l: List<JSONObject>): Double? {
    val ca = l.sumOf { it.optInt("ca") }
    val cout = l.sumOf { it.optInt("cout") }
    // Example: ca 100000 and cout 25000 give 25.0. A total CA of zero or less returns null instead
    // of dividing by zero, so callers can fall back or show a dash.
    return if (ca > 0) cout * 100.0 / ca else null
}

/**
 * Two decimals with the French locale, so 25.0 prints as "25,00 €".
 */
internal fun panier(v: Double) = String.format(FRL, "%.2f €", v)

/**
 * Average basket over all orders of the stat, whereas panierDe divides by the orders that carry a
 * CA.
 */
internal fun pan(s: ServiceStat): Double? {
    val ca = s.caCentimes ?: return null
    // Example: 250000 centimes over 100 orders give 25.0 euros. Null when no CA was entered or
    // when there are no orders.
    return if (s.commandes > 0) ca / 100.0 / s.commandes else null
}

/**
 * Share of slow orders among all orders, in percent: 6 slow orders out of 40 give 15.0. Null when
 * lentes is unknown or when there are no orders.
 */
internal fun ret(s: ServiceStat): Double? =
    s.lentes?.let { if (s.commandes > 0) it * 100.0 / s.commandes else null }

// Les mêmes en forme d'extension, comme les appellent StatistiquesCarteContent et le planning.
@JvmName("sommeX") internal fun List<Journee>.somme() = somme(this)
@JvmName("valeurX") internal fun ServiceStat.valeur(m: Metrique) = valeur(this, m)
@JvmName("comparableX") internal fun ServiceStat.comparable(avant: ServiceStat) = comparable(this, avant)
@JvmName("caComparableX") internal fun ServiceStat.caComparable() = caComparable(this)
@JvmName("texteX") internal fun Double.texte(m: Metrique) = texte(this, m)
@JvmName("eurosX") internal fun Int.euros() = euros(this)
@JvmName("hmKomiaX") internal fun Int.hmKomia() = hmKomia(this)
@JvmName("minutesSecondesX") internal fun Double.minutesSecondes() = minutesSecondes(this)
@JvmName("virguleX") internal fun Double.virgule() = virgule(this)

// ── Briques ────────────────────────────────────────────────────────────────

/** Delta en pourcentage : vert si l'évolution va dans le bon sens, rouge sinon, gris si nulle. */
@Composable
fun Delta(actuel: Double?, avant: Double?, haut: Boolean = false) {
    // Nothing is drawn when either side is missing or when the previous value is 0, which avoids a
    // division by zero.
    if (actuel == null || avant == null || avant == 0.0) return
    // Relative change rounded to a whole percent: actuel 110 against avant 100 gives p = 10; 95
    // against 100 gives -5.
    val p = Math.round(((actuel - avant) / avant) * 100).toInt()
    // haut = true marks metrics where a rise is bad, such as the wait time. With the default
    // false, a rise or no change counts as good; with true, a fall or no change counts as good.
    val bon = !(if (haut) p > 0 else p < 0)
    val c = when {
        // A rounded change of 0 is always grey whatever the direction, and the arrow below becomes
        // "=".
        p == 0 -> KP.gris
        bon -> Palette.vert
        else -> Palette.rouge
    }
    val fleche = when {
        p > 0 -> "↗ "
        p < 0 -> "↘ "
        else -> "= "
    }
    // Shows the arrow and the absolute percent in a pill tinted with the chosen colour at 18 %
    // opacity, for example "↗ 10 %".
    Text(
        fleche + kotlin.math.abs(p) + " %",
        color = c, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(CircleShape)
            .background(c.copy(alpha = 0.18f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/**
 * Steps back dayOfWeek.value - 1 days: a Wednesday (3) goes back 2 days, a Monday stays where it
 * is, and a Sunday (7) goes back 6.
 */
internal fun lundiDe(d: LocalDate) = d.minusDays((d.dayOfWeek.value - 1).toLong())

@Composable
fun StatistiquesView(restaurant: JSONObject, list: List<JSONObject> = emptyList()) {
    // The hidden-CA flag is read once from the preferences; its state is passed to the tiles that
    // blur the amounts.
    val caMasqueEtat = remember { mutableStateOf(Api.prefs.getBoolean("caMasque", false)) }
    val caMasque by caMasqueEtat
    val id = restaurant.optString("id")
    // A new StatsModele is created whenever the restaurant id changes, so period, channel and
    // loaded data are never carried from one restaurant to another.
    val modele = remember(id) { StatsModele() }
    val metriqueEtat = remember { mutableStateOf(Metrique.ca) }
    val metrique by metriqueEtat
    val jourDirectEtat = remember { mutableStateOf<LocalDate?>(null) }
    var jourDirect by jourDirectEtat
    val detailEtat = remember { mutableStateOf<String?>(null) }
    var detail by detailEtat
    val afficherPertesEtat = remember { mutableStateOf(false) }
    var afficherPertes by afficherPertesEtat
    val scope = rememberCoroutineScope()

    // Reloads the days when the restaurant or the period changes. The selected live day is cleared
    // first, so it cannot point outside the new range.
    LaunchedEffect(id, modele.periode) {
        jourDirect = null
        modele.charger(id)
    }
    // Changing the sales channel also reloads, with the same reset of the live day.
    LaunchedEffect(modele.canal) {
        jourDirect = null
        modele.charger(id)
    }
    // The breakdown (hours, modes, sources) loads separately and also follows modele.repere.
    LaunchedEffect(id, modele.periode, modele.repere) { modele.chargerRepartition(id) }

    // Ne garde de la période comparée que les jours déjà écoulés dans la période en cours
    fun jusquAuMemeJour(jours: List<Journee>, debut: LocalDate): List<Journee> {
        // A finished period keeps the whole compared period.
        if (!modele.enCours) return jours
        // Days elapsed from the start of the current period to the service day, which still counts
        // as the previous day before 5 h.
        val ecoules = ChronoUnit.DAYS.between(modele.bornes.first, LocalDateTime.now().minusHours(5).toLocalDate())
        // Keeps the compared days up to the same offset. Example: a month that started 4 days ago
        // gives ecoules = 4, so only the first five days of the compared month are kept.
        return jours.filter { !it.date.isAfter(debut.plusDays(ecoules)) }
    }

    // Totals of the current period; days without orders do not count in stat.jours.
    val stat = somme(modele.jours)
    // 364 days is exactly 52 weeks, so last year's start falls on the same weekday as this year's.
    val debutAnDernier = modele.bornes.first.minusDays(364)
    // Comparison mode stored in the preferences: "an" compares with the previous year, any other
    // value with the previous period. The default is "an".
    val comparaisonEtat = remember { mutableStateOf(Api.prefs.getString("statsComparaison", "an") ?: "an") }
    val comparaison by comparaisonEtat
    val compareAn = comparaison == "an"
    // modele.annee holds last year's days and modele.avant the previous period's. The start date
    // on the next line must match the chosen list, or the trimming would not line up.
    val joursCompares = if (compareAn) modele.annee else modele.avant
    val debutCompare = if (!compareAn) modele.bornesAvant.first else debutAnDernier
    // Summed after trimming, so a running period is compared with the same number of elapsed days.
    val statCompare = somme(jusquAuMemeJour(joursCompares, debutCompare))
    // CA counts as available if either the real days or the forecast carry one.
    val avecCa = stat.caCentimes != null || somme(modele.prevision).caCentimes != null
    // The payroll metric has no per-day ServiceStat value, so the chart and the tiles use the CA
    // metric instead.
    val metriqueDeBase = if (metrique == Metrique.ms) Metrique.ca else metrique
    // Sans chiffre d'affaires, on se rabat sur le nombre de commandes
    val metriqueAffichee = if (!avecCa && metriqueDeBase == Metrique.ca) Metrique.commandes else metriqueDeBase

    // Payroll index and its days; refreshMasseSalariale fills them together with joursAvant for
    // the compared range.
    val indiceEtat = remember { mutableStateOf<JSONObject?>(null) }
    val indice by indiceEtat
    val joursAvantEtat = remember { mutableStateOf(emptyList<JSONObject>()) }
    val joursAvant by joursAvantEtat
    // Compared range for payroll: the same dates shifted back by 364 days, or the previous
    // period's bounds.
    val debutAvant = if (compareAn) modele.bornes.first.minusDays(364) else modele.bornesAvant.first
    val finAvant = if (compareAn) modele.bornes.second.minusDays(364) else modele.bornesAvant.second
    // Keyed on the start of the compared range, so switching between the year comparison and the
    // period comparison fetches the payroll data again.
    LaunchedEffect(id, modele.bornes, debutAvant) {
        refreshMasseSalariale(id, modele, debutAvant, finAvant, indiceEtat, joursAvantEtat)
    }
    // Day objects of the index; a missing index gives the empty list that the filters below
    // expect.
    val joursIndice = indice?.a("jours").objets()
    val avecJours = indice?.has("jours") == true
    val jour = indice?.s("jour") ?: ""
    // Le jour en cours n'est pas terminé : il est exclu du pourcentage
    val aujourdhuiPartiel = modele.enCours && indice?.b("jourTermine") != true && joursIndice.any { it.s("date") == jour }
    // Dates are ISO strings, so comparing them as text keeps only the days strictly before the
    // current day.
    val joursComplets = if (aujourdhuiPartiel) joursIndice.filter { (it.s("date") ?: "") < jour } else joursIndice
    // If no complete day has a CA, for example on the first day of a period, the share falls back
    // to all days, including the partial one.
    val pctCourant = pctMS(joursComplets) ?: pctMS(joursIndice)
    // While the period runs, the compared list is cut to as many days as are complete now, and
    // never fewer than one, so both shares cover the same span. Example: 3 complete days keep the
    // first 3 compared days.
    val pctAvant = pctMS(if (modele.enCours) joursAvant.take(maxOf(1, joursComplets.size)) else joursAvant)
    // Payroll target from the index, or 18.0 when the index is missing or its cible is JSON null.
    val cible = indice.let { if (it != null && !it.isNull("cible")) it.optDouble("cible") else 18.0 }
    val detailMasseEtat = remember { mutableStateOf(false) }
    var detailMasse by detailMasseEtat

    // The full-screen payroll detail is composed only while detailMasse is true; its close
    // callback resets the flag.
    if (detailMasse) {
        val titre = modele.titre
        // Wording of what the payroll figure is compared with, following the comparison mode and
        // the period; the last branch covers "trimestre".
        val libelleComparaison = if (compareAn) "l'an dernier" else when (modele.periode) {
            "jour" -> "la semaine dernière"
            "semaine" -> "la semaine d'avant"
            "mois" -> "le mois dernier"
            else -> "les 3 mois d'avant"
        }
        // The payroll detail is centred on the service day, or on the period end when the period
        // is already over.
        val limite = minOf(LocalDateTime.now().minusHours(5).toLocalDate(), modele.bornes.second)
        DetailMasse(joursIndice, pctCourant, pctAvant, cible, aujourdhuiPartiel, jour, titre, libelleComparaison, id, limite, modele.periode == "semaine") { detailMasse = false }
    }

    // The main card shows the payroll chart only if the payroll metric is chosen and the index
    // actually has days.
    val graphiqueMasse = metrique == Metrique.ms && avecJours
    val directEtat = remember { mutableStateOf<JSONObject?>(null) }
    var direct by directEtat
    // Live data for the current day is fetched only while the period is running, and cleared
    // otherwise. The effect also runs again when jourDirect changes.
    LaunchedEffect(id, modele.enCours, jourDirect) {
        if (modele.enCours) chargerDirectAuj(modele, id, directEtat, jourDirectEtat) else direct = null
    }

    val trimestre = modele.periode == "trimestre"
    // In the 3-month view the bars are weekly groups; otherwise there is one bar per day.
    val barresJours = barres(trimestre, modele.jours)
    // Un glissement horizontal passe à la période précédente ou suivante
    val glisser = Modifier.pointerInput(id) {
        // Horizontal drag distance accumulated over one gesture; it is reset at the start of each
        // drag.
        var cumul = 0f
        // Only the sign of the total drag matters. Any rightward drag goes to the previous period.
        // Any leftward drag goes to the next period, but only when the model allows a next one.
        detectHorizontalDragGestures(
            onDragStart = { cumul = 0f },
            onDragEnd = {
                if (cumul > 0f) {
                    scope.launch {
                        decalerVersArriere(modele, id)
                        jourDirect = null
                    }
                } else if (cumul < 0f && modele.suivantPossible) {
                    scope.launch {
                        decalerVersAvant(modele, id)
                        jourDirect = null
                    }
                }
            }
        ) { _, ecart -> cumul += ecart }
    }

    // The swipe modifier comes before verticalScroll, so horizontal drags reach it while vertical
    // drags scroll the page.
    Column(
        modifier = Modifier.fillMaxSize().then(glisser).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The selectors are wrapped as lambdas so the same content can be placed in either layout
        // branch below.
        val choixPeriode = @Composable { ChoixPeriode(modele) }
        val options = @Composable { StatistiquesViewOptions(modele, compareAn, comparaisonEtat) }
        modele.message?.let { message ->
            MessageErreur(message)
        }
        val selecteurs = @Composable {
            choixPeriode()
            options()
        }
        // Only restaurants where the user's role is manager or gerant count for the
        // all-restaurants live view.
        val restaurantsGeres = list.filter { it.s("role") == "manager" || it.s("role") == "gerant" }
        // The all-restaurants switch is saved under "directTous" each time it changes.
        var directTous by remember { mutableStateOf(Api.prefs.getBoolean("directTous", false)) }
        // Offset in days to the comparison day for the live cards: 364 for last year, otherwise
        // about one period back (7, 7, 28 or 91 days). All are whole weeks, so the weekday
        // matches.
        val ecartJours = if (compareAn) 364 else when (modele.periode) {
            "jour" -> 7
            "semaine" -> 7
            "mois" -> 28
            else -> 91
        }
        // The switch appears only with more than one managed restaurant; with one, the
        // single-restaurant live card is always shown.
        if (restaurantsGeres.size > 1) {
            Segments(listOf("un" to "Ce restaurant", "tous" to "Tous les restaurants"), if (directTous) "tous" else "un") { valeur ->
                directTous = valeur == "tous"
                Api.prefs.edit().putBoolean("directTous", directTous).apply()
            }
            if (directTous) DirectTous(restaurantsGeres, ecartJours)
        }
        // The source status is known and there is no source: only the selectors and the
        // register-linking form are shown, without statistics.
        if (modele.sourceConnue && modele.source == null) {
            selecteurs()
            Carte { CaisseAbsente(restaurant, scope, modele, id) }
        } else {
            // The single-restaurant live card is hidden only when the all-restaurants card is
            // shown in its place.
            if (!directTous || restaurantsGeres.size <= 1) CarteDirect(id, ecartJours, restaurant.s("ecranUrl"))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                choixPeriode()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The arrows call the same shift functions as the swipe and also clear the
                    // live-day selection.
                    IconButton(onClick = {
                        scope.launch {
                            decalerVersArriere(modele, id)
                            jourDirect = null
                        }
                    }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null) }
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(modele.titre, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // Forward navigation is disabled when the model reports that no next period is
                    // possible.
                    IconButton(onClick = {
                        scope.launch {
                            decalerVersAvant(modele, id)
                            jourDirect = null
                        }
                    }, enabled = modele.suivantPossible) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                }
            }
            modele.source?.let { source ->
                if (source.b("historiqueComplet") == false) {
                    val depuis = source.s("historiqueDepuis")?.let { " : déjà depuis le " + court(LocalDate.parse(it.take(10))) } ?: "…"
                    Text(
                        "Récupération de l'historique de la caisse" + depuis + ". La comparaison à l'an dernier sera complète d'ici une quinzaine de minutes.",
                        color = KP.gris,
                        fontSize = 12.sp
                    )
                }
                // Any register status other than "ok" shows the source's message in red, if the
                // source gives one.
                if (source.s("statut") != "ok") {
                    source.s("message")?.let { Text("Caisse : $it", color = Palette.rouge, fontSize = 12.sp) }
                }
            }
            options()
            // StatistiquesCarteContent returns a content lambda that is invoked with this card's
            // scope; it receives the screen's shared states for metric, index, live data, hidden
            // CA and live day.
            Carte {
                StatistiquesCarteContent(
                    graphiqueMasse, metriqueAffichee, joursComplets, joursIndice, pctCourant, pctAvant, cible,
                    aujourdhuiPartiel, compareAn, modele, stat, statCompare, joursCompares, debutCompare, id,
                    trimestre, barresJours, avecCa, metriqueEtat, indiceEtat, directEtat, caMasqueEtat,
                    jourDirectEtat
                )(this)
            }
            // When the compared period does not cover enough worked days, the tiles compare
            // against a fresh ServiceStat() instead of the short period.
            val reference = if (!comparable(stat, statCompare)) ServiceStat() else statCompare

            // Loss summary and per-day losses are kept locally. The list loads once per
            // restaurant; the summary loads again whenever either period's bounds move.
            var resumePertes by remember { mutableStateOf<JSONObject?>(null) }
            var pertes by remember { mutableStateOf(emptyList<JSONObject>()) }
            LaunchedEffect(id) { pertes = chargerPertes(id) }
            LaunchedEffect(id, modele.bornes, modele.bornesAvant) { resumePertes = modele.resumePertes(id) }

            // Tiles are collected as composables that take a Modifier, so they can be laid out two
            // per row afterwards.
            val cellules = mutableListOf<@Composable (Modifier) -> Unit>()
            // A tile is skipped when its metric is already the one on the main chart, so it is not
            // shown twice.
            if (metriqueAffichee != Metrique.commandes) cellules.add { m -> CelluleCommandes(m, stat, modele, reference) { detail = it } }
            if (metriqueAffichee != Metrique.ca) {
                // The CA tile needs a CA; without one it is left out.
                stat.caCentimes?.let { ca -> cellules.add { m -> TuileCa(m, ca, modele, caMasqueEtat, reference, detailEtat) } }
            }
            // The basket and late-order tiles appear only when pan and ret can compute a value.
            pan(stat)?.let { panier -> cellules.add { m -> TuilePanier(m, panier, reference, detailEtat) } }
            if (metriqueAffichee != Metrique.attente) cellules.add { m -> TuileAttente(m, stat, modele, reference, detailEtat) }
            ret(stat)?.let { retards -> cellules.add { m -> RetardTuile(retards, modele, reference, detailEtat)(m) } }
            // Loss tiles are skipped when estClient(id) is true, and they appear only once the
            // summary has loaded.
            if (!estClient(id)) {
                resumePertes?.let { resume ->
                    val nb = resume.optInt("nb")
                    val sansPrix = resume.optInt("sansPrix")
                    // Daily loss costs for the tile's mini chart; the list is rebuilt when the
                    // loss list changes.
                    val pertesJ = remember(pertes) { mutableStateOf(pertes.map { it.optDouble("cout") }) }
                    cellules.add { m -> PertesTuile(resume, nb, sansPrix, pertesJ, afficherPertesEtat)(m) }
                }
            }
            // The payroll tile appears only when the index has per-day data.
            if (avecJours) cellules.add { m -> MasseSalarialeTuile(pctCourant, cible, pctAvant, detailMasseEtat)(m) }
            // Two tiles per row. The row takes the height of its tallest tile, and fillMaxHeight
            // stretches both tiles to it.
            cellules.chunked(2).forEach { rangee ->
                Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    rangee.forEach { cellule -> cellule(Modifier.weight(1f).fillMaxHeight()) }
                    // A lone last tile gets an empty weighted spacer, so it keeps half the width
                    // instead of filling the row.
                    if (rangee.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("Sur toute la période", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // With payroll days, the index is shown per week and per month; otherwise a single
            // index card covers the loaded period.
            if (avecJours) {
                // Only a manager may adjust the index weight.
                IndicesPeriodes(id, modele.objectif, cible, restaurant.s("role") == "manager")
            } else {
                // Sum of the loaded days, the same figures as stat above.
                val total = somme(modele.jours)
                val libellePeriode = when (modele.periode) {
                    "jour" -> "du jour"
                    "semaine" -> "de la semaine"
                    "mois" -> "du mois"
                    else -> "des 3 mois"
                }
                CarteIndice(total, modele.objectif, pctCourant, cible, libellePeriode, id, restaurant.s("role") == "manager")
            }
            // The calendar is shown only in the month view; it starts from the first loaded day.
            if (modele.periode == "mois") {
                modele.jours.firstOrNull()?.date?.let { premierJour ->
                    CarteCalendrier(premierJour, modele.jours, modele.objectif, modele.orange, modele.fermetures)
                }
            }
            // The lunch/evening card needs at least one day with lunch orders and one day with
            // evening orders in the period.
            if (modele.jours.any { it.midi.commandes > 0 } && modele.jours.any { it.soir.commandes > 0 }) CarteServices(modele, metriqueAffichee)
            modele.repartition?.let { repartition ->
                if (repartition.a("heures").objets().isNotEmpty()) CarteHeures(repartition, modele.periodeLongue)
                if (repartition.a("modes").objets().isNotEmpty()) CarteCanaux("Sur place, à emporter, livraison", repartition.a("modes").objets(), modele.periodeLongue)
                if (repartition.a("sources").objets().size > 1) CarteCanaux("Par plateforme", repartition.a("sources").objets(), modele.periodeLongue)
            }
            // The weekday comparison needs at least 7 loaded days and is left out of the week
            // view.
            if (modele.periode != "semaine" && modele.jours.size >= 7) CarteSemaine(modele, metriqueAffichee)
            if (modele.jours.isNotEmpty()) {
                // Days without a value for the metric are dropped. The wait time ranks lowest
                // first; every other metric ranks highest first by sorting on the negated value.
                val classement = modele.jours
                    .mapNotNull { journee -> valeur(journee.total, metriqueAffichee)?.let { journee to it } }
                    .sortedBy { if (metriqueAffichee == Metrique.attente) it.second else -it.second }
                Carte { Classement(metriqueAffichee, modele, classement) }
            }
        }
    }
    // The indicator chosen by tapping a tile opens its detail dialog; closing the dialog resets
    // the choice.
    detail?.let { indicateur ->
        DetailIndicateur(indicateur, modele) { detail = null }
    }
    // The losses dialog stays open while the flag set by the loss tile is true.
    if (afficherPertes) PertesStatsDialogue(id) { afficherPertes = false }
}

/** Les pertes jour par jour (les barres du graphe des pertes), pour la mini-courbe de la tuile ; vide si illisibles. */
internal suspend fun chargerPertes(id: String): List<JSONObject> = try {
    // Reads the "cases" array of the per-day loss statistics. Any failure gives an empty list, so
    // the tile simply shows no chart.
    Api.obj("api/manager/restaurants/$id/pertes/stats?periode=jour").a("cases").objets()
} catch (e: Exception) {
    // Cancellation is rethrown, so a cancelled coroutine stops instead of the cancellation being
    // treated as a load error.
    if (e is CancellationException) throw e
    emptyList()
}

/** Choix de la période affichée : jour, semaine, mois ou trois mois. */
@Composable
internal fun ChoixPeriode(modele: StatsModele) {
    // Setting modele.periode is enough: the effects in StatistiquesView are keyed on it and
    // reload.
    Segments(listOf("jour" to "Jour", "semaine" to "Semaine", "mois" to "Mois", "trimestre" to "3 mois"), modele.periode) { modele.periode = it }
}

/** Carte de la caisse absente : sans caisse reliée il n'y a pas de ventes ; une fois reliée, on recharge. */
@Composable
internal fun CaisseAbsente(restaurant: JSONObject, scope: CoroutineScope, modele: StatsModele, id: String) {
    Text("Relie ta caisse", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Text("Les statistiques se calculent avec les ventes de la caisse.", color = KP.gris, fontSize = 13.sp)
    Spacer(Modifier.height(10.dp))
    // When the form calls back, the statistics are reloaded in the given scope, so the screen can
    // leave this card once a source exists.
    FormulaireCaisse(restaurant) { scope.launch { modele.charger(id) } }
}

/** Tuile du nombre de commandes, comparé à la référence. */
@Composable
internal fun CelluleCommandes(m: Modifier, stat: ServiceStat, modele: StatsModele, a: ServiceStat, detail: (String) -> Unit) {
    // Per day over the days with orders: 25 orders over 2 days gives 13.
    Tuile(m, "commandes", "Commandes", "${stat.commandes}", "par jour : " + Math.round(stat.commandes.toDouble() / max(1, stat.jours)),
        { Delta(stat.commandes.toDouble(), a.commandes.toDouble()) }, onClick = detail)
}

/** Classement des journées de la période sur la métrique, la meilleure d'abord. */
@Composable
internal fun Classement(metrique: Metrique, modele: StatsModele, classement: List<Pair<Journee, Double>>) {
    // Lists the days in the order the caller gives; the rank shown is the index plus one.
    Text("Classement des jours", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    LignePeriode(metrique.titre + " · " + modele.periodeLongue)
    classement.forEachIndexed { i, (journee, v) ->
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${i + 1}.", Modifier.width(30.dp), color = KP.gris, fontSize = 13.sp)
            Text(jourLongStat(journee.date), Modifier.weight(1f), fontSize = 14.sp)
            // Wait values are coloured against the model's objective and orange threshold; other
            // metrics use the plain text colour.
            Text(texte(v, metrique), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                color = if (metrique == Metrique.attente) Palette.moyenneAttente(v, modele.objectif, modele.orange) else KP.texte)
        }
    }
}

/**
 * Pendant une période en cours, ne garde de la liste comparée que les jours
 * situés au même rang (ou avant) que le dernier jour connu de la période.
 */
internal fun jusquAuMemeJour(modele: StatsModele, list: List<Journee>, date: LocalDate): List<Journee> {
    // Top-level version of the trimming: the offset is taken from the last loaded day rather than
    // from the clock, and an empty period keeps the whole list.
    if (!modele.enCours) return list
    val dernier = modele.jours.lastOrNull()?.date ?: return list
    // Example: a period starting on the 1st whose last loaded day is the 4th gives 3 days, so
    // compared days up to date + 3 are kept.
    val limite = date.plusDays(ChronoUnit.DAYS.between(modele.bornes.first, dernier))
    return list.filter { !it.date.isAfter(limite) }
}

/**
 * Returns the CA in euros divided by commandesAvecCA, which is an average amount per order that
 * has a CA. Example: 30000 centimes over 20 such orders give 15.0. Null without a CA or without
 * such orders.
 */
internal fun pourcentageCa(stat: ServiceStat): Double? {
    val ca = stat.caCentimes?.div(100.0) ?: return null
    return if (stat.commandesAvecCA > 0) ca / stat.commandesAvecCA else null
}

/** Part des commandes lentes parmi les commandes chronométrées, en pourcentage. */
internal fun pourcentageRetours(stat: ServiceStat): Double? {
    // Here the base is the timed orders rather than all orders: 3 slow orders out of 30 timed ones
    // give 10.0.
    val lentes = stat.lentes ?: return null
    return if (stat.commandesChrono > 0) lentes * 100.0 / stat.commandesChrono else null
}

private fun lireJsonSelection(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun lireDoubles(state: MutableState<List<Double>>): List<Double> {
    return state.value
}

/** Une barre par jour, ou une barre par semaine (regroupée sur son lundi) quand [minut] est vrai. */
private fun barres(minut: Boolean, jours: List<Journee>): List<Barre> {
    // StatistiquesView passes true for the 3-month view; otherwise each Journee becomes its own
    // bar.
    if (!minut) return jours.map { Barre(it.date, listOf(it)) }

    // Days are grouped under their Monday, and the groups are sorted by that Monday because
    // groupBy keeps the order in which keys first appear.
    return jours.groupBy { lundiDe(it.date) }.map { (date, groupe) -> Barre(date, groupe) }.sortedBy { it.debut }
}

/**
 * Vert jusqu'au seuil (25 % par défaut), orange jusqu'à 5 points au-delà, rouge ensuite ;
 * gris sans valeur.
 */
@Composable
fun couleurMasse(risque: Double?, avant: Double?): Color {
    // No value gives grey.
    if (risque == null) return KP.gris
    // The threshold is the second argument, which is the objective in every call here, or 25.0
    // when it is null.
    val seuil = avant ?: 25.0
    return when {
        risque <= seuil -> Palette.vert
        // Example with a threshold of 25: 24 is green, 28 is orange and 31 is red.
        risque <= seuil + 5 -> Palette.orange
        else -> Palette.rouge
    }
}

/** Pourcentage à une décimale, virgule comme séparateur ; tiret sans valeur. */
fun texteMasse(masse: Double?): String {
    // Formats with the default locale, then turns any dot into a comma, so the output has a comma
    // whatever that locale is: 18.3 gives "18,3 %". A null value gives a dash.
    return masse?.let { String.format("%.1f %%", it).replace(".", ",") } ?: "—"
}

@Composable
internal fun Carre(couleur: Color, texte: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Small rounded colour square used as a legend key, followed by its label in grey.
        Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(couleur))
        Text(" $texte", color = KP.gris, fontSize = 12.sp)
    }
}

// Chiffre libellé : titre gris, valeur en gras (couleur de texte par défaut), sous-titre facultatif.
@Composable
internal fun Chiffre(
    label: String,
    valeur: String,
    modifier: Modifier,
    couleur: Color? = null,
    sous: String? = null,
) {
    Column(modifier) {
        Text(label, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(
            valeur,
            color = couleur ?: KP.texte,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
        // The optional sub-line is composed only when given, so the column is shorter without it.
        if (sous != null) {
            Text(sous, color = KP.gris, fontSize = 11.sp, maxLines = 1)
        }
    }
}

// Ligne d'un service : pastille de couleur, nom, CA (flouté si masqué), commandes et attente.
@Composable
internal fun LigneService(
    label: String,
    couleur: Color,
    stat: ServiceStat,
    flou: Boolean = false,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(11.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(couleur),
        )
        Text(
            " $label",
            Modifier.width(46.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The CA and its separator appear only when a CA exists; flouCA can blur the amount.
        val caCentimes = stat.caCentimes
        if (caCentimes != null) {
            Text(euros(caCentimes), Modifier.flouCA(flou), color = KP.gris, fontSize = 13.sp)
            Text(" \u00b7 ", color = KP.gris, fontSize = 13.sp)
        }
        // The order count always appears; the wait is added only when known, joined with a middle
        // dot.
        val detail = listOfNotNull(
            "${stat.commandes} cmd",
            stat.attente?.let { minutesSecondes(it) + " min" },
        ).joinToString(" \u00b7 ")
        Text(detail, color = KP.gris, fontSize = 13.sp)
    }
}

// Statistics helpers: a compact bar strip for a list of values, and a tile
// showing a title, a large value, an optional sub-line and custom content.

@Composable
internal fun MiniPertes(list: List<Double>) {
    // The tallest value sets the scale. An empty list, or one with all values at 0 or below, draws
    // nothing, which also avoids a division by zero.
    val max = list.maxOrNull() ?: 0.0
    if (max <= 0.0) return
    Row(
        Modifier.fillMaxWidth().height(34.dp).padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Each value gets an equal-width bar whose height is its ratio to the maximum, at least 4
        // % so small values stay visible. The last bar is paler (alpha 0.45).
        list.forEachIndexed { i, v ->
            Box(
                Modifier.weight(1f).fillMaxHeight((v / max).toFloat().coerceAtLeast(0.04f))
                    .clip(RoundedCornerShape(2.dp)).background(
                        Palette.rouge.copy(alpha = if (i == list.size - 1) 0.45f else 0.85f)
                    )
            )
        }
    }
}

@Composable
internal fun Tuile(
    modifier: Modifier,
    clef: String?,
    titre: String,
    valeur: String,
    sousTitre: String?,
    contenu: @Composable () -> Unit,
    couleurValeur: Color? = null,
    onClick: (String) -> Unit
) {
    // At least 128 dp tall so tiles line up. The tile is clickable only when it has a key, which
    // is then passed to onClick.
    Column(
        modifier = modifier
            .heightIn(min = 128.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(KP.carte)
            .clickable(enabled = clef != null) { clef?.let(onClick) }
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                titre,
                modifier = Modifier.weight(1f),
                color = KP.gris,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The chart icon shows that the tile opens a detail.
            if (clef != null) {
                Icon(
                    Icons.Filled.ShowChart,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.bleu
                )
            }
        }
        Text(
            valeur,
            color = couleurValeur ?: KP.texte,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
        if (sousTitre != null) Text(sousTitre, color = KP.gris, fontSize = 12.sp, maxLines = 1)
        // Custom content, such as a delta badge or a mini chart, comes last, under the value and
        // the sub-line.
        contenu()
    }
}

// Draws the main bar chart of the statistics screen: its axes, the bars for each period,
// the forecast bars and the target line.
@Composable
internal fun GraphiquePrincipal(
    modele: StatsModele,
    barres: List<Barre>,
    detail: Boolean,
    metrique: Metrique,
    selection: LocalDate?,
    onTap: (LocalDate) -> Unit,
) {
    // Bounds of the loaded period; detail = true switches the chart to one bar per week.
    val (debut, fin) = modele.bornes
    // Weekly bars are counted from the Monday of the start. Example: a start on a Wednesday and an
    // end 13 days later give 15 days from that Monday; 15 / 7 = 2, plus 1 gives 3 bars. Daily mode
    // counts every day, so a 30-day month gives 30.
    val nbBarres = if (detail) {
        ChronoUnit.DAYS.between(lundiDe(debut), fin) / 7 + 1
    } else {
        ChronoUnit.DAYS.between(debut, fin) + 1
    }.toInt()
    // Forecast bars are drawn only for daily bars, and never for the wait time.
    val prevision = if (metrique != Metrique.attente && !detail) modele.prevision else emptyList()
    // The scale maximum is at least 1.0, which avoids dividing by zero. It includes forecast bars
    // and, for the wait, the objective plus one minute so the objective line fits.
    val max = maxOf(
        1.0,
        (barres.maxOfOrNull { valeur(it.total, metrique) ?: 0.0 } ?: 0.0),
        (prevision.maxOfOrNull { valeur(it.total, metrique) ?: 0.0 } ?: 0.0),
        if (metrique == Metrique.attente) modele.objectif + 1 else 0.0,
    ) * 1.08       // un peu d'air au-dessus
    val colorMidi = Palette.midi
    val colorSoir = Palette.soir
    val colorPrev = Palette.grisFonce
    val gridColor = KP.trait
    val textColor = KP.gris
    val fondChip = KP.carte
    val textMeasurer = rememberTextMeasurer()

    // Slot of a date, by the same rule the tap handler uses, so drawing and hit-testing agree.
    fun rang(dd: LocalDate) = rangGraphiquePrincipal(detail, debut, dd)

    Canvas(
        modifier = Modifier.fillMaxWidth().height(210.dp)
            .pointerInput(barres, nbBarres) {      // détection de "tap"
                // The width excludes the 44 dp label band on the right. The tapped slot index
                // selects the bar of that rank that has a value; a tap on any other slot does
                // nothing.
                detectTapGestures { offset ->
                    val slot = (size.width - 44.dp.toPx()) / nbBarres
                    val i = (offset.x / slot).toInt()
                    barres.firstOrNull { rang(it.debut) == i && valeur(it.total, metrique) != null }
                        ?.let { onTap(it.debut) }
                }
            },
    ) {
        val leftPad = 44.dp.toPx()
        val bottomPad = 20.dp.toPx()
        val chartW = size.width - leftPad
        val chartH = size.height - bottomPad
        // Each bar takes 70 % of its slot and is centred in it.
        val slot = chartW / nbBarres
        val barW = slot * 0.7f

        // Maps 0 to the bottom of the plot and max to its top.
        fun y(v: Double) = chartH - (chartH * (v / max)).toFloat()

        // grille
        for (i in 0..3) {
            // Dividing by 1.08 removes the headroom, so the four grid lines run from 0 to the data
            // maximum in thirds.
            val v = max / 1.08 * i / 3
            drawLine(gridColor, Offset(0f, y(v)), Offset(chartW, y(v)), strokeWidth = 1f)
            ecrire(
                textMeasurer, when (metrique) {
                    // From 1000 € up the label is in thousands, and a ",0" is removed so whole
                    // thousands show without a decimal.
                    Metrique.ca -> if (v >= 1000) "${(v / 1000).virgule().replace(",0", "")} k€"
                        else "${v.toInt()} €"
                    Metrique.attente -> "${v.toInt()} min"
                    else -> v.toInt().toString()
                }, Offset(chartW + 4, y(v) - 7.dp.toPx()), textColor, 10
            )
        }

        // Draws one stacked bar at slot i, building upward from the baseline.
        fun bar(i: Int, segments: List<Pair<Double, Color>>, alpha: Float) {
            var top = chartH
            val x = i * slot + (slot - barW) / 2
            segments.forEachIndexed { k, (v, color) ->
                if (v <= 0) return@forEachIndexed
                val h = (v / max).toFloat() * chartH
                val c = color.copy(alpha = color.alpha * alpha)
                top -= h
                // Every segment except the last is 2 px shorter, which leaves a small gap between
                // stacked parts; the corner radius stays under a third of the bar width.
                drawRoundRect(
                    color = c,
                    topLeft = Offset(x, top),
                    size = Size(barW, h - if (k < segments.lastIndex) 2f else 0f),
                    cornerRadius = CornerRadius(min(6f, barW / 3))
                )
            }
        }

        // When a date is selected, every other bar is drawn at 40 % opacity.
        barres.forEach { b ->
            val alpha = if (selection != null && b.debut != selection) 0.4f else 1f  // mise en valeur
            // The wait time is a single bar coloured by its level against the objective; it is not
            // split into lunch and evening.
            if (metrique == Metrique.attente) {
                b.total.attente?.let {
                    bar(
                        rang(b.debut),
                        listOf(
                            it.toDouble() to Palette.moyenneAttente(
                                it.toDouble(), modele.objectif, modele.orange
                            )
                        ), alpha
                    )
                }
            } else {
                val m = valeur(b.midi, metrique) ?: 0.0;
                val s = valeur(b.soir, metrique) ?: 0.0
                // When neither service has a value, the total is drawn in blue, so days without a
                // lunch/evening split still show up.
                if (m + s > 0) bar(rang(b.debut), listOf(m to colorMidi, s to colorSoir), alpha)
                else (valeur(b.total, metrique) ?: 0.0).let { bar(rang(b.debut), listOf(it to Palette.bleu), alpha) }
            }
        }
        // Forecast bars use the same stacking in faded colours, or dark grey for an unsplit total,
        // and are drawn after the real bars.
        prevision.forEach { b ->
            val m = valeur(b.midi, metrique) ?: 0.0;
            val s = valeur(b.soir, metrique) ?: 0.0
            if (m + s > 0) bar(
                rang(b.date), listOf(m to colorMidi.copy(alpha = 0.3f),
                    s to colorSoir.copy(alpha = 0.3f)
                ), 1f
            )
            else valeur(b.total, metrique)?.let { bar(rang(b.date), listOf(it to colorPrev.copy(alpha = 0.45f)), 1f) }
        }

        // For the wait metric, a dashed 8/8 line marks the objective and is labelled just above
        // it.
        if (metrique == Metrique.attente) {          // ligne d'objectif pointillée
            drawLine(
                Palette.rouge.copy(alpha = 0.7f), Offset(0f, y(modele.objectif.toDouble())),
                Offset(chartW, y(modele.objectif.toDouble())), strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(
                        8f, 8f
                    )
                )
            )
            ecrire(
                textMeasurer, "objectif ${modele.objectif.toInt()} min",
                Offset(4f, y(modele.objectif.toDouble()) - 16.dp.toPx()), textColor, 11, true
            )
        }

        // One label slot per bar position.
        for (i in 0 until nbBarres) {        // étiquettes de l'axe X
            val d = if (detail) lundiDe(debut).plusWeeks(i.toLong()) else debut.plusDays(i.toLong())
            val label = if (detail) {
                // In weekly mode only the week whose Monday falls in the first 7 days of a month
                // is labelled, with the month's short name.
                if (d.dayOfMonth <= 7) fmt(d, "MMM") else null
            } else {
                when {
                    modele.periode == "semaine" -> fmt(d, "EEE").take(3)
                    // In the daily week view every weekday is labelled; in longer daily views only
                    // the 1st and days divisible by 5 are labelled, to keep the axis readable.
                    d.dayOfMonth == 1 || d.dayOfMonth % 5 == 0 -> d.dayOfMonth.toString()
                    else -> null
                }
            }
            label?.let {
                ecrire(
                    textMeasurer,
                    it,
                    Offset(
                        i * slot + slot / 2 - 8.dp.toPx(),
                        chartH +
                                3.dp.toPx()
                    ),
                    textColor,
                    10
                )
            }
        }
    }
}

/** Rang d'une date sur l'axe du graphique principal : sa semaine (depuis le lundi du début) ou son jour. */
internal fun rangGraphiquePrincipal(detail: Boolean, debut: LocalDate, dd: LocalDate) =
    if (detail) (ChronoUnit.DAYS.between(lundiDe(debut), dd) / 7).toInt()
    else ChronoUnit.DAYS.between(debut, dd).toInt()

// --- composants -----------------------------------------------------------

@Composable
internal fun CarteServices(modele: StatsModele, metrique: Metrique) {
    // Lunch and evening totals over the whole period, merged day by day with ajouter.
    val midi = ServiceStat().apply { modele.jours.forEach { ajouter(it.midi) } }
    val soir = ServiceStat().apply { modele.jours.forEach { ajouter(it.soir) } }
    // Pour la moyenne d'attente, on compare le nombre de commandes.
    val m = if (metrique == Metrique.attente) Metrique.commandes else metrique
    // Missing values count as 0, so the split still works with partial data.
    val vMidi = valeur(midi, m) ?: 0.0
    val vSoir = valeur(soir, m) ?: 0.0
    // Example: 600 € at lunch and 400 € in the evening give part = 0.6, shown as 60 % and 40 %. A
    // zero total shows 50 % each.
    val total = vMidi + vSoir
    // Midi en vert à gauche, soir en bleu à droite : c'est l'ordre qui sert de légende.
    val part = if (total > 0) vMidi / total else 0.5

    Carte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ColonneService("🍽 Midi", Palette.vert, midi, part, modele, Modifier.weight(1f))
            // Séparation blanche entre les deux colonnes.
            Box(Modifier.width(2.dp).height(130.dp).background(Color.White))
            ColonneService(
                "🌙 Soir", Palette.bleu, soir, 1 - part, modele,
                Modifier.weight(1f).padding(start = 14.dp),
            )
        }
    }
}

@Composable
private fun ColonneService(
    label: String, couleur: Color, s: ServiceStat, part: Double,
    modele: StatsModele, modifier: Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(couleur))
            Text(" $label ", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The share is shown as a whole percent.
            Text("${Math.round(part * 100)} %", color = KP.gris, fontSize = 13.sp)
        }
        // The headline is the CA when it is known, otherwise the order count.
        Text(
            s.caCentimes?.euros() ?: "${s.commandes} cmd",
            fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1,
        )
        // Montant HT et nombre de commandes, quand le CA est connu.
        s.caCentimes?.let {
            Text(
                "${TVA.ht(it)} · ${s.commandes} commandes",
                color = KP.gris, fontSize = 12.sp,
            )
        }
        // Wait line with a dot coloured by the model's objective and orange threshold; it is left
        // out when the wait is unknown.
        s.attente?.let { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(Palette.moyenneAttente(a, modele.objectif, modele.orange))
                )
                Text(" attente ${a.minutesSecondes()} min", color = KP.gris, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Returns the formatted basket, or null without a CA or without orders that carry one. Example:
 * 45000 centimes over 30 such orders give 15.0, shown as "15,00 €".
 */
internal fun panierDe(s: ServiceStat): String? {
    val ca = s.caCentimes ?: return null
    if (s.commandesAvecCA <= 0) return null
    // Moyenne sur les seules commandes qui ont un CA.
    return panier((ca / 100.0) / s.commandesAvecCA)
}

/** Panneau de détail d'une période : chiffres cumulés, services et, sur plusieurs jours,
 *  une ligne par jour. */
@Composable
fun DetailJours(
    titre: String,
    jours: List<Journee>,
    seuilBas: Double,
    seuilHaut: Double,
    sousTitre: String? = null,
    /** Flèches précédent (-1) / suivant (+1) ; null les masque. */
    aller: ((Int) -> Unit)? = null,
    estSelectionne: (Int) -> Boolean = { false },
    fermer: () -> Unit,
) {
    // Cumul des jours : total, midi et soir.
    val total = ServiceStat().apply { jours.forEach { ajouter(it.total) } }
    val midi = ServiceStat().apply { jours.forEach { ajouter(it.midi) } }
    val soir = ServiceStat().apply { jours.forEach { ajouter(it.soir) } }
    // Sur plusieurs jours, CA et commandes sont ramenés à une moyenne par jour.
    val nJours = max(1, jours.size)
    // With more than one day, the figures are per-day averages and each day gets its own row; with
    // a single day, the service lines are shown instead.
    val plusieurs = jours.size > 1

    Column(
        Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(KP.fond).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows are present only when a navigation callback is given, and estSelectionne
            // enables each one for its direction.
            if (aller != null) FlecheDetail(-1, estSelectionne(-1), aller)
            Column {
                Text(titre, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (plusieurs) Text("moyenne par jour sur ${jours.size} jours", color = KP.gris, fontSize = 12.sp)
            }
            if (aller != null) FlecheDetail(1, estSelectionne(1), aller)
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Cancel, "Fermer le détail",
                tint = KP.gris, modifier = Modifier.clickable { fermer() },
            )
        }
        // Chiffres vedettes : CA, commandes, attente.
        Row(verticalAlignment = Alignment.Top) {
            // Average CA per day by integer division of the centimes: 10001 over 2 days gives
            // 5000.
            val ca = total.caCentimes?.let { euros(it / nJours) } ?: "—"
            Chiffre("CA", ca, Modifier.weight(1f))
            val cmd = total.commandes
            // Orders are averaged and rounded over several days: 31 orders over 3 days give 10.
            val moyCmd = if (plusieurs) Math.round(cmd.toDouble() / nJours).toString() else cmd.toString()
            // The basket uses the totals of the whole span, not a per-day average.
            Chiffre("Commandes", moyCmd, Modifier.weight(1f), sous = panierDe(total)?.let { "panier $it" })
            val attente = total.attente?.let { minutesSecondes(it) + " min" } ?: "—"
            // The colour thresholds are the seuilBas and seuilHaut given by the caller.
            val couleurAttente = total.attente?.let { Palette.moyenneAttente(it, seuilBas, seuilHaut) }
            // The worst wait is shown under the average when it is known.
            Chiffre(
                "Attente", attente, Modifier.weight(1f),
                couleurAttente,
                total.pire?.let { "pire ${minutesSecondes(it)} min" },
            )
        }
        // Service lines appear for a single day only, and only if at least one service had orders.
        if (!plusieurs && (midi.commandes > 0 || soir.commandes > 0)) {
            LigneService("Midi", Palette.midi, midi)
            LigneService("Soir", Palette.soir, soir)
        }
        // Plusieurs jours ? Chaque jour sur une ligne, les plus récents d'abord.
        if (plusieurs) {
            HorizontalDivider(color = KP.trait)
            // Most recent day first.
            for (jour in jours.sortedByDescending { it.date }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        court(jour.date), modifier = Modifier.width(70.dp),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        jour.total.caCentimes?.let { euros(it) } ?: "—",
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        " · ${jour.total.commandes} cmd", modifier = Modifier.weight(1f),
                        color = KP.gris, fontSize = 12.sp,
                    )
                    // The wait appears only when it is known for that day.
                    jour.total.attente?.let {
                        Text(
                            minutesSecondes(it) + " min",
                            color = Palette.moyenneAttente(it, seuilBas, seuilHaut),
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        // Optional caption at the bottom of the panel.
        sousTitre?.let { Text(it, color = KP.gris, fontSize = 12.sp) }
    }
}


/** Comparaison matière : moyenne du jour de la semaine sur l'historique, avec le gagnant en or. */
@Composable
internal fun CarteSemaine(modele: StatsModele, metrique: Metrique) {
    // One entry per weekday index 0..6 (Monday = 0) that has at least one loaded day; weekdays
    // without days or without values are left out.
    val moyennes = (0..6).mapNotNull { dow ->
        val cles = modele.jours.filter { it.date.dayOfWeek.value - 1 == dow }
        if (cles.isEmpty()) null else {
            if (metrique == Metrique.attente) {
                // The wait for a weekday comes from the merged stat of its days, not from an
                // average of daily averages.
                somme(cles).attente?.let { dow to it }
            } else {
                val vs = cles.mapNotNull { valeur(it.total, metrique) }
                // Other metrics average the per-day values, skipping days where valeur is null.
                if (vs.isEmpty()) null else dow to vs.average()
            }
        }
    }
    // or = le meilleur jour de la semaine pour la métrique active (max, sauf l'attente → min)
    val goldJour = if (metrique == Metrique.attente) moyennes.minByOrNull { it.second }?.first
        else moyennes.maxByOrNull { it.second }?.first
    // barre touchée par l'utilisateur (null = aucune)
    var selection by remember { mutableStateOf<Int?>(null) }
    Carte {
        Text("📅 Le meilleur jour", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("matière", color = KP.gris, fontSize = 12.sp)
        // The best weekday's bar is orange and the others are blue; the labels are full weekday
        // names.
        val barres = moyennes.map { (dow, v) -> Triple(LONGS_JOURS[dow], v, if (dow == goldJour) Palette.orange else Palette.bleu) }
        // The touched bar is highlighted through or, and touching it again clears the selection.
        // Each value is labelled with texte for the metric.
        BarresSimples(barres, 155, formaterValeur = { texte(it, metrique) }, or = selection, surPointage = { selection = if (selection == it) null else it })
        // Example: with one weekday the message asks for 1 more; with none it asks for 2.
        if (moyennes.size < 2) Text("Encore ${(2 - moyennes.size).coerceAtLeast(1)} jour de plus pour comparer les jours.", color = KP.gris, fontSize = 12.sp)
    }
}

/** Graphe en barres rendu sur canevas. `or` = indice de la barre mise en avant (les autres s'effacent).
 *  Une barre dont le libellé vaut `repere` affiche `texteRepere`, sauf si `formaterValeur` est fourni.
 *  `depuisZero=false` : l'axe part de 85 % du minimum au lieu de 0. Le tap localise la barre touchée (`surPointage`). */
@Composable
fun BarresSimples(l: List<Triple<String, Double, Color>>, hauteurDp: Int, repere: String? = null, texteRepere: String? = null, formaterValeur: ((Double) -> String)? = null, depuisZero: Boolean = true, or: Int? = null, surPointage: ((Int) -> Unit)? = null) {
    val appareil = rememberTextMeasurer()
    val blancsTraces = KP.gris; val grisTraces = KP.texte
    // An empty list falls back to a maximum of 1.0.
    val vmax = l.maxOfOrNull { it.second } ?: 1.0
    // Étendue clampée > 0 : valeurs nulles ne cassent pas le dessin.
    val etendueMax = vmax.coerceAtLeast(0.0001) * 1.15
    // The axis starts at 0, or at 85 % of the smallest value when depuisZero is false. Example
    // from zero with 50 and 100: the top is 115, so the bars are 0.43 and 0.87 of the plot height.
    val etendueMin = if (depuisZero) 0.0 else (l.minOfOrNull { it.second } ?: 0.0) * 0.85
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(hauteurDp.dp)
            .then(if (surPointage != null) Modifier.pointerInput(l.size) {
                // The tapped index is x divided by the segment width; taps that fall outside the
                // valid indices are ignored.
                detectTapGestures { pt -> val idx = (pt.x / (size.width / maxOf(1, l.size))).toInt(); if (idx in l.indices) surPointage(idx) }
            } else Modifier)
    ) {
        // 18 dp at the bottom are kept for the labels.
        val marge = 18.dp.toPx()
        val hGraphe = size.height - marge
        // Each value gets an equal segment, and its bar takes 62 % of it, centred.
        val largeurSeg = size.width / maxOf(1, l.size)
        val largeurBarre = largeurSeg * 0.62f
        // Bar heights are clamped between 2 % and 100 % of the plot, so tiny or out-of-range
        // values still show.
        l.forEachIndexed { i, (libelle, v, couleur) ->
            val hauteur = ((v - etendueMin) / (etendueMax - etendueMin)).toFloat().coerceIn(0.02f, 1f) * hGraphe
            val x0 = i * largeurSeg
            val x = x0 + (largeurSeg - largeurBarre) / 2f
            // si une barre est mise en avant, les autres s'effacent un peu
            val couleurEffacee = if (or != null && or != i) couleur.copy(alpha = couleur.alpha * 0.35f) else couleur
            val haut = hGraphe - hauteur
            drawRoundRect(couleurEffacee, Offset(x, haut), Size(largeurBarre, hauteur), cornerRadius = CornerRadius(6f))
            ecrire(appareil, libelle, Offset(x0 + largeurSeg / 2f - 10.dp.toPx(), hGraphe + 2.dp.toPx()), blancsTraces, 10)
            // formaterValeur labels every bar; without it, only the bar whose label equals repere
            // gets texteRepere.
            val texte = if (formaterValeur != null) formaterValeur(v) else if (libelle == repere) texteRepere else null
            if (texte != null) {
                ecrire(appareil, texte, Offset(x0 + 2f, haut - 15.dp.toPx()), grisTraces, 10, gras = true)
            }
        }
    }
}

@Composable
internal fun CarteHeures(stats: JSONObject, titre: String = "") {
    // The day count is at least 1, so per-day averages never divide by zero.
    val jours = maxOf(1, stats.optInt("jours")).toDouble()
    val heures = stats.a("heures").objets()
    // The peak hour is the hour object with the highest "ca".
    val pointe = heures.maxByOrNull { it.optInt("ca") }
    val heureSel = remember { mutableStateOf<Int?>(null) }
    // Total CA of all hours, at least 1, used for the percentage shares.
    val totalHeures = maxOf(1, heures.sumOf { it.optInt("ca") })
    Carte {
        CarteHeuresColumnContent(titre, stats, pointe, heures, jours, heureSel, totalHeures)
    }
}

@Composable
internal fun CarteCanaux(titre: String, list: List<JSONObject>, sousTitre: String = "") {
    // The total CA is at least 1, so the shares stay finite.
    val total = maxOf(1, list.sumOf { it.optInt("ca") }).toDouble()
    // At most six channels are shown, one per colour in the list below, so couleurs[i] is always
    // in range.
    val top = list.take(6)
    val couleurs = listOf(Color(0xFF2A78D6), Color(0xFFEB6834), Color(0xFF1BAF7A), Color(0xFFEDA100), Color(0xFFE87BA4), Color(0xFF6250D6))
    Carte {
        carteCanauxContent(titre, sousTitre, top, total, couleurs)
    }
}

/** Contenu de la carte des canaux : la part de chaque canal sur une barre, puis une ligne par canal. */
@Composable
private fun ColumnScope.carteCanauxContent(titre: String, sousTitre: String, top: List<JSONObject>, total: Double, couleurs: List<Color>) {
    Text(titre, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    if (sousTitre.isNotEmpty()) LignePeriode("Sur $sousTitre")
    Row(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp))) {
        // Each channel takes a width proportional to its CA. Channels with zero CA are skipped,
        // because a layout weight must be positive.
        top.forEachIndexed { i, c -> if (c.optInt("ca") > 0) Box(Modifier.weight(c.optInt("ca").toFloat()).fillMaxHeight().background(couleurs[i])) }
    }
    top.forEachIndexed { i, c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Readable name from NOMS_CANAUX, or the raw key when the key is unknown.
            Carre(couleurs[i], NOMS_CANAUX[c.optString("cle")] ?: c.optString("cle"))
            Spacer(Modifier.weight(1f))
            // Example: 3000 out of 12000 gives 25 %.
            Text("${Math.round(c.optInt("ca") * 100 / total)} % · ${euros(c.optInt("ca"))}", color = KP.gris, fontSize = 13.sp)
        }
    }
}

@Composable
fun DirectTous(restos: List<JSONObject>, version: Int) {
    val parResto = remember { mutableStateOf<Map<String, JSONObject?>>(emptyMap()) }
    val charge = remember { mutableStateOf(false) }
    // Loads again when the list of restaurant ids or the day offset changes.
    LaunchedEffect(restos.map { it.optString("id") }, version) {
        directTousRefresh(restos, version, parResto, charge)
    }
    Carte(contenu = DirectTousCarteContent(restos, charge, parResto))
}

/**
 * Tuile "CA en direct" : CA du jour comparé au même jour d'une période précédente
 * (delaiJours : 7 = semaine dernière, 364 = an dernier).
 * N'affiche rien tant que les données ne sont pas chargées.
 */
@Composable
fun CarteDirect(restoId: String, delaiJours: Int = 7, spanName: String? = null) {
    val d = remember { mutableStateOf<JSONObject?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val annuelAnpe = remember { mutableStateOf<Int?>(null) }
    val histo = remember { mutableStateOf<Map<Int, Pair<Double, Int>>>(emptyMap()) }
    val seuil = remember { mutableStateOf(7.0) }
    val ratio = remember { mutableStateOf(5.0) }

    // Fetches the live data and fills every state above; the effect runs again when the restaurant
    // or the offset changes.
    LaunchedEffect(restoId, delaiJours) {
        chargerCarteDirect(restoId, delaiJours, spanName, d, detail, seuil, ratio, histo)
    }
    val labelComp = d.value?.s("comparaison") ?: "la semaine dernière"
    // Fixed subtitles for the two usual offsets; any other offset uses the comparison label from
    // the data.
    val sousTitre = when (delaiJours) {
        7 -> "même jour la semaine dernière"
        364 -> "même jour l'an dernier"
        else -> "même jour $labelComp"
    }
    // Nothing is composed until the data has loaded.
    val q = d.value ?: return

    val moment = q.o("moment")
    // When the data holds a moment whose etat is not "direct", a separate content is shown instead
    // of the live figures, and the function stops there.
    if (moment != null && moment.s("etat") != "direct") {
        Carte { with(CarteDirectContent(moment, q, detail)) { Content() } }
        return
    }

    val aujourdhui = q.o("aujourdhui")
    // Missing objects count as zero CA and zero orders.
    val caAujourdhui = aujourdhui?.optInt("ca") ?: 0
    val nCmd = aujourdhui?.optInt("n") ?: 0
    val semaineDerniere = q.o("semaineDerniere")
    // Today's CA is measured against the comparison day's CA at the same hour.
    val caSemaine = semaineDerniere?.o("memeHeure")?.optInt("ca") ?: 0

    Carte {
        carteDirectContent(q, moment, caAujourdhui, caSemaine, detail, semaineDerniere, annuelAnpe, sousTitre, histo, seuil, ratio)
    }
}

// Performance index card: score gauge, one line per indicator and an optional weight setting.
@Composable
internal fun CarteIndice(
    stat: ServiceStat, objectifAttente: Double, masse: Double?, objectifMasse: Double,
    service: String, cle: String, reglable: Boolean
) {
    // Each line holds a label, its formatted value and a partial score from 0 to 100.
    val lignes = mutableListOf<Triple<String, String, Int>>() // libellé, texte, indice 0..100
    // The wait score loses 15 points per minute over the objective: 12 min against 10 gives 100 -
    // 30 = 70, and a wait at or under the objective gives 100.
    stat.attente?.let { lignes.add(Triple("Attente", minutesSecondes(it) + " min", carteIndiceBorne(100 - max(0.0, it - objectifAttente) * 15))) }
    // The payroll score loses 10 points per percentage point over the target: 20 % against 18 %
    // gives 80.
    masse?.let { lignes.add(Triple("Masse salariale", texteMasse(it), carteIndiceBorne(100 - max(0.0, it - objectifMasse) * 10))) }
    // With neither figure, the card is not shown.
    if (lignes.isEmpty()) return
    // Weight of the payroll score, stored per key under "indicePoidsMS-" followed by the key, as
    // IndicesPeriodes also does; the default is 0.5.
    var poids by remember(cle) { mutableFloatStateOf(Api.prefs.getFloat("indicePoidsMS-$cle", 0.5f)) } // poids de la masse salariale (0 = que l'attente, 1 = que la masse salariale)
    var reglage by remember { mutableStateOf(false) }
    fun mettrePoids(p: Float) { poids = p; Api.prefs.edit().putFloat("indicePoidsMS-$cle", p).apply() }
    // With both lines, the score blends them by the weight: 70 and 80 at 0.5 give 75. With only
    // one line, its own score is used.
    val score = if (lignes.size == 2) carteIndiceBorne(lignes[0].third.toDouble() * (1 - poids) + lignes[1].third.toDouble() * poids) else lignes[0].third
    // Label and colour bands: 90 and up, 70 and up, 40 and up, then below 40.
    val (couleurScore, etiquette) = when {
        score >= 90 -> Palette.vert to "Dans les objectifs"
        score >= 70 -> Palette.bleu to "Proche des objectifs"
        score >= 40 -> Palette.orange to "À surveiller"
        else -> Palette.rouge to "Loin des objectifs"
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = 9.dp.toPx(); val pad = w / 2
                    // A faint full ring serves as the track; the score arc then starts at the top
                    // (-90°) and sweeps clockwise over score % of the circle.
                    drawArc(color = couleurScore.copy(alpha = 0.18f), startAngle = 0f, sweepAngle = 360f, useCenter = false, topLeft = Offset(pad, pad), size = Size(size.width - w, size.height - w), style = Stroke(w))
                    drawArc(color = couleurScore, startAngle = -90f, sweepAngle = 360f * score / 100, useCenter = false, topLeft = Offset(pad, pad), size = Size(size.width - w, size.height - w), style = Stroke(w, cap = StrokeCap.Round))
                }
                Text("$score", fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("Indice de performance", color = KP.gris, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The adjust button exists only when reglable is true and there are two scores
                    // to weight.
                    if (reglable && lignes.size == 2)
                        Text(if (reglage) "Fermer" else "Régler", color = Palette.bleu, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { reglage = !reglage })
                }
                Text(etiquette, color = couleurScore, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                for ((libelle, texte, point) in lignes) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Dot for each line: green at 100, orange from 60, red below.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(if (point >= 100) Palette.vert else if (point >= 60) Palette.orange else Palette.rouge))
                        Text("  $libelle $service $texte", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The objective text shows the wait in minutes or the payroll target,
                        // depending on the line's label.
                        val objTxt = if (point >= 100) "  dans l'objectif"
                        else "  objectif ${if (libelle == "Attente") "${objectifAttente.toInt()} min" else texteMasse(objectifMasse)}"
                        Text(objTxt, color = KP.gris, fontSize = 13.sp)
                    }
                }
            }
        }
        if (reglage && lignes.size == 2) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("Attente ${Math.round((1 - poids) * 100)} %", modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = if (poids < 0.5f) FontWeight.Bold else FontWeight.Normal)
                Text("Masse salariale ${Math.round(poids * 100)} %", fontSize = 13.sp, fontWeight = if (poids > 0.5f) FontWeight.Bold else FontWeight.Normal)
            }
            // steps = 9 gives 11 positions, from 0.0 to 1.0 by tenths; each move is saved at once.
            Slider(value = poids, onValueChange = { mettrePoids(it) }, valueRange = 0f..1f, steps = 9)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("compte plus l'attente", modifier = Modifier.weight(1f), color = KP.gris, fontSize = 11.sp)
                // The reset link appears only when the weight is more than 0.01 away from the
                // middle.
                if (Math.abs(poids - 0.5f) > 0.01f) {
                    Text("Remettre au milieu", color = Palette.bleu, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { mettrePoids(0.5f) }.padding(horizontal = 8.dp))
                }
                Text("compte plus la masse salariale", modifier = Modifier.weight(1f), color = KP.gris, fontSize = 11.sp, textAlign = TextAlign.End)
            }
        }
    }
}

/**
 * Clamps to 0..100, then rounds: 104.2 gives 100, -5 gives 0, and 72.5 gives 73.
 */
internal fun carteIndiceBorne(x: Double): Int = Math.round(x.coerceIn(0.0, 100.0)).toInt()
private fun carteIndiceValue(state: MutableFloatState): Float = state.floatValue
private fun carteIndiceChecked(state: MutableState<Boolean>): Boolean = state.value
private fun carteIndiceSetChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Rounds the weight to one decimal and stores it per code in the preferences.
private fun carteIndiceOnChange(code: String, state: MutableFloatState, value: Float) { setPoids(state, Math.round(value * 10f) / 10f); Api.prefs.edit().putFloat("indicePoidsMS-$code", carteIndiceValue(state)).apply() }
private fun carteIndiceReset(code: String, state: MutableFloatState) { setPoids(state, 0.5f); Api.prefs.edit().putFloat("indicePoidsMS-$code", 0.5f).apply() }
@Composable
fun BadgePoints(delta: Double) {
    // A rise in payroll points is bad: above +0.05 is red, below -0.05 is green, and anything in
    // between is grey.
    val couleur = when { delta > 0.05 -> Palette.rouge; delta < -0.05 -> Palette.vert; else -> KP.gris }
    // Only positive values need a sign added; negative values already carry their minus.
    val signe = if (delta > 0.05) "+" else ""
    // One decimal with a comma: 1.24 gives "+1,2 pt".
    val s = String.format("%.1f pt", delta).replace(".", ",")
    Text("$signe$s",
         modifier = Modifier.clip(RoundedCornerShape(50)).background(couleur.copy(alpha = 0.18f)).padding(horizontal = 9.dp, vertical = 4.dp),
         color = couleur, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ContenuMS(
    stats: JSONObject, historique: List<JSONObject>, jours: List<JSONObject>,
    masse: Double?, masseAvant: Double?, objectif: Double, avecAujourdhui: Boolean,
    anDernier: Boolean, modele: StatsModele, detail: JSONObject?,
) {
    // Navigation par segments : Semaine | Mois uniquement
    Segments(
        listOf("semaine" to "Semaine", "mois" to "Mois"),
        if (modele.periode == "semaine") "semaine" else "mois",
        choisir = { modele.periode = it },
    )
    Spacer(Modifier.height(12.dp))
    // Today's share is read from the aujourdhui object when its pourcentage is not null.
    val apercuAuj = stats.o("aujourdhui")
    val masseAuj = if (apercuAuj != null && !apercuAuj.isNull("pourcentage"))
        apercuAuj.optDouble("pourcentage") else null
    // CA prévu par jour (date ISO -> CA HT en centimes)
    val prevParJour = modele.prevision.mapNotNull { journee ->
        journee.total.caCentimes?.let { ca -> journee.date.toString() to Math.round(ca / TVA.facteur).toInt() }
    }.toMap()
    // Future days of the period, with their planned staff cost.
    val avenir = objets(stats.a("avenir"))
    Text("Masse salariale", color = KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The payroll figure animates when it changes and is coloured against the objective.
        ChiffreAnime(texteMasse(masse)) { texte ->
            Text(texte, color = couleurMasse(masse, objectif))
        }
        // The points badge needs both this period's share and the compared period's share.
        if (masse != null && masseAvant != null) {
            BadgePoints(masse - masseAvant)
        }
    }
    // Compared-period wording, the same as in StatistiquesView, followed by its share; empty when
    // there is no compared share.
    val refMasse = masseAvant?.let {
        " · ${if (anDernier) "l'an dernier" else when (modele.periode) {
            "semaine" -> "la semaine d'avant"; "mois" -> "le mois dernier"; "jour" -> "la semaine dernière"
            else -> "les 3 mois d'avant"
        }} : ${texteMasse(it)}"
    } ?: ""
    Text("objectif ${texteMasse(objectif)}$refMasse", color = KP.gris, fontSize = 13.sp)
    // Today's share is shown only when asked for, when it is known and when the cost behind it is
    // positive.
    if (avecAujourdhui && masseAuj != null && (apercuAuj?.optInt("cout") ?: 0) > 0) {
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Aujourd'hui  ", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(texteMasse(masseAuj), color = couleurMasse(masseAuj, objectif),
                fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text("  (le pourcentage baisse au fil des ventes)",
                color = KP.gris, fontSize = 12.sp)
        }
    }
    // Mois en cours : projection de fin de mois à planning constant
    if (modele.periode == "mois" && modele.enCours) {
        // Only future days that have a CA forecast can enter the projection.
        val aFuturAvecPrev = avenir.filter { prevParJour[it.s("date")] != null }
        // The projected CA is the real CA so far plus the forecast CA of those future days; the
        // cost is the real cost plus the planned cost of the same days.
        val caEstime = jours.sumOf { it.optInt("ca") } +
            aFuturAvecPrev.sumOf { prevParJour[it.s("date")] ?: 0 }
        if (aFuturAvecPrev.isNotEmpty() && caEstime > 0) {
            val coutEstime = jours.sumOf { it.optInt("cout") } +
                aFuturAvecPrev.sumOf { it.optInt("cout") }
            // Example: real CA 4000000 with cost 1000000, plus forecast 2000000 with planned cost
            // 500000, gives 1500000 × 100 / 6000000 = 25.0.
            val msEstimee = coutEstime * 100.0 / caEstime
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Estimée sur le mois  ", color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(texteMasse(msEstimee), color = couleurMasse(msEstimee, objectif),
                    fontSize = 16.sp, fontWeight = FontWeight.Black)
                Text("  (planning déjà posé)", color = KP.gris, fontSize = 12.sp)
            }
        }
    }
    // Jours réels avec CA connu + jours futurs à « % estimé » (prévisions)
    val pointsReels = jours.mapNotNull { o ->
        pctMS(listOf(o))?.let { Triple(LocalDate.parse(o.optString("date")), minOf(it, 60.0), false) }
    }
    // Future points divide the planned cost by the forecast CA, and days without a positive
    // forecast are skipped. Both kinds of points are capped at 60 so they fit the chart.
    val pointsFuturs = avenir.mapNotNull { o ->
        val prevision = prevParJour[o.s("date")] ?: return@mapNotNull null
        if (prevision <= 0) return@mapNotNull null
        Triple(LocalDate.parse(o.optString("date")),
            minOf(o.optInt("cout") * 100.0 / prevision, 60.0), true)
    }
    val points = pointsReels + pointsFuturs
    // The curve needs at least two points.
    if (points.size > 1) {
        val (premier, dernier) = modele.bornes
        // Number of days in the shown period, at least 1, which splits the width into equal slots.
        val nbDuMois = maxOf(1, ChronoUnit.DAYS.between(premier, dernier).toInt() + 1)
        val mesure = rememberTextMeasurer()
        val couleurAxe = KP.gris; val couleurLigne = Palette.grisFonce
        // Forecast points are dark grey; real points take the payroll colour of their value.
        val couleursPoints = points.map { (_, v, futur) -> if (futur) couleurLigne else couleurMasse(v, objectif) }
        var depart by remember { mutableStateOf<LocalDate?>(null) }
        Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).padding(top = 12.dp)
            .pointerInput(points, nbDuMois) {
                // The tap slot width follows the number of days in the period.
                val tranche = size.width.toFloat() / nbDuMois
                detectTapGestures { position ->
                    val index = (position.x / tranche).toInt()
                    depart = premier.plusDays(index.toLong())
                        .takeIf { index in points.indices }
                }
            }) {
            // The plot runs from haut (22 px) down to bas (18 px above the bottom), with 24 px
            // margins on each side.
            val w = size.width; val h = size.height; val padH = 24f; val haut = 22f; val bas = h - 18f
            val niveaux = doubleArrayOf(20.0, 30.0, 40.0, 50.0, 60.0)
            // 0 % maps to bas and 60 % maps to haut.
            fun yPour(p: Double) = bas - (p.toFloat() / 60f) * (bas - haut)
            // Centre of slot index, with the slots spread over the width inside the margins.
            fun xPour(index: Int): Float {
                val tranche = w / nbDuMois
                return padH + (index.toFloat() / nbDuMois) * (w - 2 * padH) + tranche / 2 }
            // Bandes de fond colorées (vert / orange / rouge)
            // + séparations fines en pointillé aux limites des bandes
            drawRect(Palette.vert.copy(alpha = 0.13f), Offset(padH, yPour(niveaux[0])),
                Size(w - 2 * padH, yPour(0.0) - yPour(niveaux[0])))
            drawRect(Palette.orange.copy(alpha = 0.14f), Offset(padH, yPour(60.0)),
                Size(w - 2 * padH, yPour(niveaux[0]) - yPour(60.0)))
            drawRect(Palette.rouge.copy(alpha = 0.12f), Offset(padH, haut),
                Size(w - 2 * padH, yPour(60.0) - haut))
            // Dotted separators at 20, 40 and 60 %, drawn as 5 px dashes every 9 px.
            listOf(20.0, 40.0, 60.0).forEach { seuil ->
                val y = yPour(seuil)
                var x = padH
                while (x < w - padH) { drawLine(couleurAxe.copy(alpha = 0.45f),
                    Offset(x, y), Offset(minOf(x + 5f, w - padH), y), strokeWidth = 1f); x += 9f }
            }
            // Lignes d'échelle horizontales
            for (pct in niveaux) {
                val y = yPour(pct)
                // A level line equal to the objective is drawn thicker and darker.
                drawLine(couleurAxe.copy(alpha = if (pct == objectif) 0.7f else 0.15f),
                    Offset(padH, y), Offset(w - padH, y),
                    strokeWidth = if (pct == objectif) 2f else 1f)
            }
            // Ligne courant + bulles de valeur
            for (i in points.indices) {
                // Points are joined in list order: real points first, then future ones.
                val x = xPour(i); val y = yPour(points[i].second)
                if (i > 0) drawLine(couleurAxe, Offset(xPour(i - 1), yPour(points[i - 1].second)),
                    Offset(x, y), strokeWidth = 2.6f)
                // Each point is a coloured dot on a white disc.
                drawCircle(Color.White, 7f, Offset(x, y))
                drawCircle(couleursPoints[i], 4.5f, Offset(x, y))
            }
            // The objective line is drawn across the plot on top of the points.
            drawLine(couleurAxe.copy(alpha = 0.7f), Offset(padH, yPour(objectif)),
                Offset(w - padH, yPour(objectif)), strokeWidth = 2f)
            // Repère du jour sélectionné
            depart?.let { choisi ->
                val x = xPour(ChronoUnit.DAYS.between(premier, choisi).toInt())
                drawLine(couleurAxe.copy(alpha = 0.5f), Offset(x, haut), Offset(x, bas), strokeWidth = 1f)
            }
            // Libellés de l'échelle + étiquettes des jours (à intervalle réduit)
            for (pct in niveaux) {
                val texte = mesure.measure("${pct.toInt()} %", TextStyle(fontSize = 9.sp, fontWeight = FontWeight.SemiBold, color = couleurAxe))
                drawText(texte, topLeft = Offset(padH + 6f, yPour(pct) - texte.size.height / 2f))
            }
            // With more than 10 days, only the day number is printed, every 5 days; shorter
            // periods print day/month every 2 days.
            val formatJour = if (nbDuMois > 10) "d" else "d/M"
            for (i in 0 until nbDuMois step if (nbDuMois > 10) 5 else 2) {
                val date = premier.plusDays(i.toLong())
                val texte = mesure.measure(date.format(DateTimeFormatter.ofPattern(formatJour, Locale.FRANCE)),
                    TextStyle(fontSize = 9.sp, color = couleurAxe))
                drawText(texte, topLeft = Offset(padH + i * (w - 2 * padH) / nbDuMois + 2f,
                    h - bas + 18f - texte.size.height / 2f))
            }
        }
        Row(modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            Carre(Palette.vert, "Sous l'objectif")
            Carre(Palette.orange, "Limite")
            Carre(Palette.rouge, "Au-dessus")
            if (points.any { it.third }) Carre(Palette.grisFonce, "Estimé")
        }
        // Clic sur un point → détail du jour (CA, coût, écart vs objectif)
        depart?.let { ladate ->
            val iso = ladate.toString()
            // The tapped day uses the real figures when they exist, otherwise the future day's
            // planned cost and forecast CA.
            val jour = jours.firstOrNull { it.optString("date") == iso }
            val avenirJour = avenir.firstOrNull { it.s("date") == iso }
            val coutJour = jour?.optInt("cout") ?: avenirJour?.optInt("cout") ?: 0
            val caJour = jour?.optInt("ca") ?: prevParJour[iso] ?: 0
            // The share is null without a CA and then shows as a dash.
            val pct = if (caJour > 0) coutJour * 100.0 / caJour else null
            // Cost allowed by the objective. Example: CA 200000 at an objective of 25 allows
            // 50000, so a cost of 56000 gives ecart = 6000 over, shown in orange.
            val objEuros = caJour * objectif / 100
            val ecart = coutJour - objEuros.toInt()
            Column(modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(KP.fond).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(jourLongStat(ladate), modifier = Modifier.weight(1f),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Filled.Cancel, contentDescription = "Fermer le détail",
                        modifier = Modifier.clickable { depart = null },
                        tint = KP.gris)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Chiffre("Masse salariale", texteMasse(pct), Modifier.weight(1f),
                        couleurMasse(pct, objectif))
                    Chiffre("Personnel", euros(coutJour), Modifier.weight(1f))
                    Chiffre("CA HT", euros(caJour), Modifier.weight(1f))
                }
                // The margin line appears only when there is a CA to compare against.
                if (caJour > 0) {
                    Text(if (ecart > 0) "Au-dessus de l'objectif : ${euros(ecart)} de trop"
                        else "Dans l'objectif : ${euros(-ecart)} de marge",
                        color = if (ecart > 0) Palette.orange else Palette.vert,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    // Détail d'aujourd'hui : commandes, panier, comparaison avec la semaine dernière
    if (avecAujourdhui && detail != null) {
        // Today's orders, CA and basket, and the comparison day's CA at the same hour and for the
        // whole day.
        val au = detail.o("aujourdhui")
        val commandes = au?.optInt("n") ?: 0
        val caDuJour = au?.optInt("ca") ?: 0
        val semaineP = detail.o("semaineDerniere")
        Column(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Le détail d'aujourd'hui", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The basket is added only when there are orders, which avoids a division by zero.
            Text("${commandes} commandes" +
                (if (commandes > 0) " · panier ${panier(caDuJour / 100.0 / commandes)}" else "") +
                " · ${euros(caDuJour)}", color = KP.gris, fontSize = 13.sp)
            val meme = semaineP?.o("memeHeure")?.optInt("ca") ?: 0
            Text("Même jour la semaine dernière à cette heure : ${euros(meme)} " +
                "(journée : ${euros(semaineP?.o("total")?.optInt("ca") ?: 0)})",
                color = KP.gris, fontSize = 13.sp)
        }
    }
}

// Bar chart of the daily values: reference lines, one bar per day (dimmed when another
// day is selected), the dashed target line and the day-of-month labels.
private fun DrawScope.dessinContenuMS(
    nbJours: Int,
    objectif: Double,
    trait: Color,
    mesureur: TextMeasurer,
    debut: LocalDate,
    points: List<Triple<LocalDate, Double, Boolean>>,
    couleurs: List<Color>,
    selection: MutableState<LocalDate?>,
) {
    val w = size.width - 34.dp.toPx()
    val h = size.height - 16.dp.toPx()
    val pas = w / nbJours
    val max = 45.0
    fun y(v: Double): Float = (h - (v / max).toFloat() * h).coerceAtLeast(0f)
    for (v in listOf(0.0, objectif, 30.0, max)) {
        drawLine(trait.copy(alpha = 0.25f), Offset(0f, y(v)), Offset(w, y(v)), strokeWidth = 1f)
        ecrire(mesureur, "${v.toInt()} %", Offset(4 + w, y(v) - 7.dp.toPx()), trait, 10)
    }
    points.forEachIndexed { i, (jour, valeur, partiel) ->
        val index = ChronoUnit.DAYS.between(debut, jour).toInt()
        if (index >= 0 && index < nbJours) {
            val largeur = 0.7f * pas
            val teinte = couleurs[i]
            var attenuation = 1f
            val alpha = if (partiel) 0.6f else 1f
            if (selection.value != null && selection.value != jour) {
                attenuation = 0.4f
            }
            drawRoundRect(
                color = teinte.copy(alpha = alpha * attenuation),
                topLeft = Offset(index * pas + (pas - largeur) / 2, y(valeur)),
                size = Size(largeur, h - y(valeur)),
                cornerRadius = CornerRadius(4f),
            )
        }
    }
    drawLine(
        trait,
        Offset(0f, y(objectif)),
        Offset(w, y(objectif)),
        strokeWidth = 2f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
    )
    for (k in 0 until nbJours step (if (nbJours > 10) 5 else 1)) {
        ecrire(
            mesureur,
            debut.plusDays(k.toLong()).dayOfMonth.toString(),
            Offset(k * pas + pas / 2 - 4.dp.toPx(), 2 + h),
            trait,
            10,
        )
    }
}

@Composable
internal fun CarteCalendrier(
    date: LocalDate,
    list: List<Journee>,
    objectif: Double,
    orange: Double,
    json: JSONObject? = null,
) {
    val premierDuMois = date.withDayOfMonth(1)
    // Number of days in the date's month, which handles short months and leap years.
    val nbJours = premierDuMois.lengthOfMonth()
    // Blank cells before the 1st, with Monday first: a month starting on a Thursday (4) gets 3.
    val vide = premierDuMois.dayOfWeek.value - 1
    // Loaded days indexed by day of the month.
    val carte: Map<Int, Journee> = list.associateBy { it.date.dayOfMonth }
    // Null cells are the leading blanks, followed by the numbers 1 to the month length.
    val cases = List(vide) { null as Int? } + (1..nbJours).toList()
    val debutFond = KP.actifFond
    val objectifArrondi = Math.round(objectif).toInt()
    // Cells are tinted by the wait level; days without a wait use the neutral background colour.
    fun couleur(valeur: Double?): Color = if (valeur != null) Palette.moyenneAttente(valeur, objectif, orange) else debutFond
    // Wait rounded to one decimal with a French comma: 7.46 gives "7,5".
    fun dixieme(d: Double): String = String.format(Locale.FRANCE, "%.1f", Math.round(d * 10) / 10.0)
    Carte {
        Column(Modifier.fillMaxWidth()) {
            Text("OBJECTIF ≤ $objectifArrondi MIN", color = KP.gris, fontSize = 9.sp)
            Spacer(Modifier.height(5.dp))
            // Seven cells per row, Monday to Sunday.
            cases.chunked(7).forEachIndexed { r, ligne ->
                Row(Modifier.fillMaxWidth().padding(top = if (r > 0) 3.dp else 0.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    ligne.forEach { j ->
                        val s = j?.let { carte[it] }
                        val attente = s?.total?.attente
                        val teinte = couleur(attente)
                        // A non-empty note in json for this day number adds a dot after the
                        // number.
                        val note = j?.let { json?.optString(it.toString()) }.orEmpty()
                        Box(
                            Modifier.size(31.dp).background(
                                when {
                                    j == null -> Color.Transparent
                                    // The day that matches the given date's day of the month gets
                                    // a stronger tint.
                                    j == date.dayOfMonth -> teinte.copy(alpha = 0.32f)
                                    else -> teinte.copy(alpha = 0.16f)
                                },
                                RoundedCornerShape(9.dp),
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (j != null) {
                                Column(Modifier.fillMaxSize().padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceBetween) {
                                    Text(if (note.isEmpty()) "$j" else "$j•", color = Color.White, fontSize = 8.sp, maxLines = 1, fontWeight = FontWeight.Bold)
                                    if (attente != null) Box(Modifier.size(11.dp).background(teinte, CircleShape), contentAlignment = Alignment.Center) {
                                        Text(dixieme(attente), color = Color.White, fontSize = 6.5.sp, fontWeight = FontWeight.Black)
                                    }
                                }
                            }
                        }
                    }
                    // The last row is padded with empty boxes, so cells keep their columns.
                    repeat(7 - ligne.size) { Box(Modifier.size(31.dp)) }
                }
            }
        }
    }
}

@Composable
internal fun DetailIndicateur(s: String, modele: StatsModele, fermer: () -> Unit) {
    // An unknown key falls back to the key itself as the title.
    val titre = mapOf("ca" to "Chiffre d'affaires", "commandes" to "Commandes", "panier" to "Panier moyen", "attente" to "Attente moyenne", "retard" to "Commandes en retard")[s] ?: s
    // logItem is true for attente and retard and is passed on to DetailIndicateurContenu.
    val logItem = s == "attente" || s == "retard"
    // Averaged metrics are labelled "MOYENNE" and drawn as a curve. Summed ones are per day, in bars.
    val sousCentame = s == "panier" || s == "attente" || s == "retard"
    val couleur = when (s) { "ca" -> Palette.vert; "commandes" -> Palette.midi; "panier" -> Palette.violet; "attente" -> Palette.orange; else -> Palette.rouge }
    // Points of the current period, skipping days without a value.
    val semaine = modele.jours.mapNotNull { j -> valeurIndicateur(s, j.total)?.let { j.date to it } }
    // Last year's days are moved forward by 364 days, so they line up with the current dates and
    // weekdays.
    val an = modele.annee.mapNotNull { j -> valeurIndicateur(s, j.total)?.let { j.date.plusDays(364) to it } }
    // Average of the current values, or null when there are none.
    val ref = if (semaine.isEmpty()) null else semaine.map { it.second }.average()
    val jourChoisi = remember { mutableStateOf<LocalDate?>(null) }
    val choixSemaine = remember { mutableStateOf<Int?>(null) }
    // Full-width dialog; both selections are remembered across recompositions.
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DetailIndicateurContenu(titre, fermer, modele, an, semaine, ref, s, logItem, sousCentame, couleur, jourChoisi, choixSemaine)
    }
}

/**
 * Per-day value of an indicator key, and any unknown key is read as the late-order share. A day
 * with 0 orders gives null for "commandes", so it is left out instead of being plotted as zero.
 */
internal fun valeurIndicateur(s: String, jour: ServiceStat): Double? = when (s) {
    "ca" -> jour.caCentimes?.let { it / 100.0 }
    "commandes" -> jour.commandes.takeIf { it > 0 }?.toDouble()
    "panier" -> jour.caCentimes?.let { if (jour.commandesAvecCA > 0) it / 100.0 / jour.commandesAvecCA else null }
    "attente" -> jour.attente
    else -> jour.lentes?.let { if (jour.commandesChrono > 0) it * 100.0 / jour.commandesChrono else null }
}
/**
 * Follows valeurIndicateur's units: euros for ca and panier, minutes for attente, percent for the
 * last branch.
 */
internal fun texteIndicateur(s: String, x: Double): String = when (s) { "ca" -> euros(Math.round(x * 100).toInt()); "attente" -> "${minutesSecondes(x)} min"; "panier" -> panier(x); "commandes" -> Math.round(x).toString(); else -> "${Math.round(x)} %" }
/**
 * Only the wait is coloured by its level; the other indicators keep the colour passed in.
 */
internal fun couleurDetailIndicateur(s: String, modele: StatsModele, couleur: Color, x: Double): Color = if (s == "attente") Palette.moyenneAttente(x, modele.objectif, modele.orange) else couleur

// Small labelled statistic card, with an optional colour marker and an optional caption.
@Composable
internal fun PetitChiffre(label: String, valeur: String, sousTexte: String? = null, couleurPoint: Color? = null, modifier: Modifier, couleurValeur: Color? = null) {
    // Compact card with an optional colour marker, a label, a one-line value and an optional
    // caption.
    Column(modifier = modifier.clip(RoundedCornerShape(16.dp)).background(KP.carte).padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (couleurPoint != null) { Box(modifier = Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(couleurPoint)); Spacer(modifier = Modifier.width(5.dp)) }
            Text(label, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // softWrap=false + maxLines=1 : la valeur reste sur une seule ligne.
        Text(valeur, color = couleurValeur ?: KP.texte, fontSize = 17.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
        if (sousTexte != null) { Text(sousTexte, color = KP.gris, fontSize = 12.sp) }
    }
}

@Composable
fun LignePeriode(t: String) {
    // Grey calendar icon followed by the period text.
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Filled.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = KP.gris
        )
        Text(
            text = t,
            color = KP.gris,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** Bouton fléché qui transmet son sens de déplacement à [aller]. */
@Composable
fun FlecheDetail(
    sens: Int,
    actif: Boolean,
    aller: (Int) -> Unit
) {
    // A disabled button also has its icon dimmed.
    IconButton(onClick = { aller(sens) }, modifier = Modifier.size(40.dp), enabled = actif) {
        Icon(
            if (sens < 0) Icons.AutoMirrored.Filled.KeyboardArrowLeft
            else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = if (actif) KP.gris else KP.gris.copy(alpha = 0.35f)
        )
    }
}

/** Position d'une minute du jour sur un axe qui commence à 5 h (5 h = 0), afin que les heures
    d'après minuit se rangent après la soirée. */
internal fun ordreJ(m: Int) = (m + 19 * 60) % 1440

/** Formate une minute du jour en heure : « 7 h » ou « 6 h 30 ». */
internal fun hmJ(m: Int): String {
    // Hours wrap past midnight with % 24, so minute 1500 prints as "1 h". Other examples: 390
    // gives "6 h 30" and 420 gives "7 h".
    val hours = m / 60 % 24
    val minutes = m % 60
    return if (minutes == 0) "$hours h" else String.format(Locale.FRANCE, "%d h %02d", hours, minutes)
}


/**
 * Sums orders and CA of the minute entries into buckets of pas minutes.
 */
private fun grouper(pas: Int, arr: JSONArray?): Map<Int, Pair<Int, Int>> {
    val map = HashMap<Int, Pair<Int, Int>>()
    if (arr == null) return map
    for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped, and missing fields count as 0.
        val o = arr.optJSONObject(i) ?: continue
        // Floors the minute to the start of its bucket: 735 with pas 30 gives 720.
        val g = (o.optInt("m", 0) / pas) * pas
        val prev = map[g] ?: Pair(0, 0)
        map[g] = Pair(prev.first + o.optInt("n", 0), prev.second + o.optInt("ca", 0))
    }
    return map
}


/** Le graphique en barres de la journée (par heure ou demi-heure), en commandes
 *  ou en CA, avec le détail d'une tranche au clic. Rechargé quand le jour change. */
@Composable
fun GraphiqueJournee(rid: String, jour: LocalDate, commandes: Boolean, compteLivraison: Boolean) {
    // Page and loading flag are remembered per day, so a new day starts empty with the loading
    // flag set.
    val page = remember(jour) { mutableStateOf<JSONObject?>(null) }
    val charge = remember(jour) { mutableStateOf(true) }
    val periode = remember { mutableStateOf("journee") } // journee | midi | soir
    // The selected slot is reset whenever the day or the period filter changes.
    val detail = remember(jour, periode.value) { mutableStateOf<Int?>(null) } // minute de la tranche en détail

    // chargerVentesJour receives page and charge to fill for this restaurant and day.
    LaunchedEffect(rid, jour) { chargerVentesJour(rid, jour, page, charge) }

    // Hourly buckets for the whole day, half-hour buckets for the lunch or evening view.
    val pas = if (periode.value == "journee") 60 else 30
    Segments(
        listOf("journee" to "Toute la journée", "midi" to "Midi", "soir" to "Soir"),
        periode.value,
        { periode.value = it },
    )
    Spacer(Modifier.height(10.dp))

    val p = page.value
    if (p == null) {
        Text(
            if (charge.value) "Chargement…" else "Détail de la journée indisponible.",
            color = KP.gris, modifier = Modifier.padding(vertical = 50.dp),
        )
        return
    }
    // Minute of the day at which the evening starts, 960 when the page does not give it.
    val soirA = p.optInt("soirA", 960)
    // Sales of the day and of the comparison ("avant"), bucketed the same way.
    val jourMap = grouper(pas, p.a("jour"))
    val avantMap = grouper(pas, p.a("avant"))
    // Compared on the service axis from ordreJ, where 5 h is 0: 23:00 (1380) becomes 1080 and 1:00
    // (60) becomes 1200, so sales after midnight stay in the evening.
    val estSoir: (Int) -> Boolean = { m -> ordreJ(m) >= ordreJ(soirA) }

    // Le jeu des tranches = celles qui ont une vente + toute la plage
    // entre la première et la dernière (pour montrer les "trous" => 0).
    val minutes = ((jourMap.keys + avantMap.keys).filter {
        // Keeps every bucket for the whole day, only evening buckets for soir, and only
        // non-evening buckets for midi.
        periode.value == "journee" || (periode.value == "soir") == estSoir(it)
    }).toMutableSet()
    // Offset that turns positions on the service axis back into clock minutes.
    val minuiteOuverture = 5 * 60 // la journée de service commence à 5 h
    (minutes.minOfOrNull { ordreJ(it) })?.let { debut ->
        (minutes.maxOfOrNull { ordreJ(it) })?.let { fin ->
            var m = debut
            // Walks from the first to the last bucket on the service axis and adds each step
            // converted back with (m + 300) % 1440, so empty slots appear as zero bars. Because
            // 300 is a multiple of both 30 and 60, the added keys line up with the existing
            // buckets.
            while (m <= fin) { minutes.add((m + minuiteOuverture) % 1440); m += pas }
        }
    }

    // Buckets are ordered along the service axis; a missing side counts as zero orders and zero
    // CA.
    val tranches = minutes.sortedBy { ordreJ(it) }.map { m ->
        val j = jourMap[m] ?: Pair(0, 0)
        val a = avantMap[m] ?: Pair(0, 0)
        Tranche(m, j.first, j.second, a.first, a.second)
    }

    // Shown when the filter leaves no bucket at all.
    if (tranches.isEmpty()) {
        Text(
            "Pas de vente enregistrée " + when (periode.value) {
                "midi" -> "ce midi."
                "soir" -> "ce soir."
                else -> "ce jour-là."
            },
            color = KP.gris, modifier = Modifier.padding(vertical = 50.dp),
        )
        return
    }

    LignePeriode(if (periode.value == "journee") "Heure par heure" else "Demi-heure par demi-heure")
    Spacer(Modifier.height(6.dp))
    // Position of the selected bucket; null when nothing is selected or when that minute is not in
    // the current list.
    val indexDetail = detail.value?.let { m -> tranches.indexOfFirst { it.m == m }.takeIf { it >= 0 } }
    BarresSimples(
        l = tranches.mapIndexed { i, t ->
            // Au-delà de 12 tranches, on n'affiche l'heure que sur
            // une sur deux pour ne pas saturer l'axe.
            val label = if (tranches.size > 12 && i % 2 != 0) "" else hmJ(t.m)
            // Plots either order counts or CA in euros, coloured by service.
            Triple(label, if (commandes) t.n.toDouble() else t.ca / 100.0,
                if (estSoir(t.m)) Palette.soir else Palette.midi)
        },
        hauteurDp = 180,
        or = indexDetail,
        surPointage = { i -> detail.value = tranches[i].m },
    )
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Carre(Palette.midi, "Midi")
        Carre(Palette.soir, "Soir")
    }

    // Panneau du détail de la tranche sélectionnée.
    indexDetail?.let { i ->
        val t = tranches[i]
        Column(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(KP.fond)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // En-tête : flèche gauche / label / flèche droite + croix
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows move to the neighbouring bucket. getOrNull gives null rather than
                // failing past either end, and actif disables the arrows at the ends.
                FlecheDetail(
                    sens = -1, actif = i > 0,
                    aller = { d -> detail.value = tranches.getOrNull(i + d)?.m },
                )
                // The range ends at the last minute of the bucket: 720 with pas 60 gives "12 h" to
                // "12 h 59".
                Text(
                    "Entre ${hmJ(t.m)} et ${hmJ(t.m + pas - 1)}",
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                FlecheDetail(
                    sens = 1, actif = i + 1 < tranches.size,
                    aller = { d -> detail.value = tranches.getOrNull(i + d)?.m },
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.Cancel, "Fermer le détail",
                    Modifier.clickable { detail.value = null }, tint = KP.gris,
                )
            }
            Row {
                Chiffre(label = "Commandes", valeur = "${t.n}", modifier = Modifier.weight(1f),
                    sous = "sem. d'avant : ${t.nAvant}")
                Chiffre(label = "CA", valeur = euros(t.ca), modifier = Modifier.weight(1f),
                    sous = "sem. d'avant : ${euros(t.caAvant)}")
                // The basket uses integer division of the centimes and is shown only when there
                // are orders.
                Chiffre(label = "Panier", valeur = if (t.n > 0) euros(t.ca / t.n) else "—",
                    modifier = Modifier.weight(1f))
            }
        }
    }

    if (compteLivraison) {
        Text(
            "Ce graphique compte toutes les ventes, livraison comprise.",
            color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
    }
}





// Lecteurs et écrivains d'état du graphique de la journée.
private fun journeeValue(state: MutableState<JSONObject>): JSONObject = state.value
private fun boolValue(state: MutableState<Boolean>): Boolean = state.value
internal fun setBool(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun stringValue(state: MutableState<String>): String = state.value

// Regroupe les quarts de la journée par tranche de `separateur` minutes.
// Retourne une map début de tranche -> (n cumulé, ca cumulé).
private fun groupByTranche(
    separateur: Int,
    journee: org.json.JSONObject?
): Map<Int, Pair<Int, Int>> {
    val acc = linkedMapOf<Int, Pair<Int, Int>>()
    val quarts = journee?.jsonArray("quarts")?.objets() ?: return acc
    for (q in quarts) {
        // m = minutes dans la journée ; on ramène au début de tranche.
        val debut = (q.optInt("m") / separateur) * separateur
        val (n, ca) = acc[debut] ?: (0 to 0)
        acc[debut] = (n + q.optInt("n")) to (ca + q.optInt("ca"))
    }
    return acc
}

private fun selectedTranche(state: MutableState<Int?>): Int? = state.value
private fun setSelectedTranche(state: MutableState<Int?>, m: Int?) { state.value = m }

// Sélectionne la tranche cliquée, ou la désélectionne si elle l'était déjà.
private fun toggleTranche(tranches: List<Tranche>, selection: MutableState<Int?>, index: Int) {
    val t = selectedTranche(selection)
    setSelectedTranche(selection, if (t == tranches[index].m) null else tranches[index].m)
}

private fun selectPreviousTranche(tranches: List<Tranche>, index: Int?, selection: MutableState<Int?>, prev: Int) {
    setSelectedTranche(selection, tranches[index!! - 1].m)
}

private fun selectNextTranche(tranches: List<Tranche>, index: Int?, selection: MutableState<Int?>, next: Int) {
    setSelectedTranche(selection, tranches[index!! + 1].m)
}

/** Détail plein écran de la masse salariale : la semaine ou le mois de NavMasse autour de `limite`, réels et
 *  prévus, planning et régularité ; flèches et glissement d'une période à l'autre. */
@Composable
internal fun DetailMasse(
    joursIndice: List<JSONObject>, p: Double?, pa: Double?, cible: Double, partiel: Boolean, jour: String,
    titre: String, libelleComparaison: String, id: String, limite: LocalDate, semaine: Boolean, fermer: () -> Unit,
) {
    // Week or month mode and the offset come from NavMasse; detailMasseAller changes the offset.
    val semaineNav = NavMasse.semaine
    val decalage = NavMasse.decalage
    val auj = jourServiceStat()
    // Load key: a change of mode or offset starts the effect below again.
    val cle = "$semaineNav/$decalage"
    val charge = remember { mutableStateOf(emptyList<JSONObject>()) }
    val chargeAvant = remember { mutableStateOf(emptyList<JSONObject>()) }
    val plans = remember { mutableStateOf(emptyList<JSONObject>()) }
    val planMois = remember { mutableStateOf<JSONObject?>(null) }
    // Key of the last finished load; the data counts as ready only when it matches the current
    // key.
    val cleChargee = remember { mutableStateOf("") }
    val choix = remember { mutableStateOf<LocalDate?>(null) }
    val choixSemaine = remember { mutableStateOf<Int?>(null) }
    // DetailMasseChargement is given every state to fill and returns a function that the effect
    // invokes at once.
    LaunchedEffect(cle) { DetailMasseChargement(id, semaineNav, decalage, auj, cle, limite, charge, chargeAvant, plans, planMois, cleChargee)() }
    val pret = cleChargee.value == cle
    // Bounds of the shown week or month around limite.
    val (debutP, finP) = detailMasseBornes(limite, semaineNav, decalage)
    // The tile's own period keeps the tile's figures.
    val memePeriode = decalage == 0 && semaineNav == semaine
    // Until loading finishes, the tile's own days are shown for the tile's period, so the dialog
    // is not blank.
    val jours = if (memePeriode && !pret) joursIndice else charge.value
    // The service day still running is set apart: its share falls as the sales come in.
    val faibles = if (partiel) setOf(jour) else emptySet()
    // Cap at twice the target, passed on to the content.
    val plafond = cible * 2
    val pct: (JSONObject) -> Double? = { pctMS(listOf(it)) }
    // Days without a CA are dropped before the shares are computed.
    val bruts = jours.filter { it.optInt("ca") > 0 }
    val points = bruts.mapNotNull { j -> pct(j)?.let { LocalDate.parse(j.optString("date")) to it } }
    // Points without the partial current day.
    val sansFaibles = points.filter { it.first.toString() !in faibles }
    // Prévus : jours à venir planifiés, coût du planning (minutes × coût d'une heure) sur le CA prévu.
    val prevus = plans.value.flatMap { pl ->
        pl.o("semaine")?.a("jours").objets().mapNotNull { j ->
            val minutes = tablePlanningMinutesPlan(j)
            val coutHeure = pl.d("coutHeure")
            val date = LocalDate.parse(j.optString("date"))
            // A planned day is skipped when its minutes or the hourly cost are missing, or when it
            // is past, closed, without a positive forecast CA, or outside the shown bounds.
            // Example: 480 minutes at coutHeure 15 cost 120, which is 20.0 over a caPrevu of 600.
            if (minutes == null || coutHeure == null || j.optBoolean("passe") || j.optBoolean("ferme") || j.optInt("caPrevu") <= 0 || date < debutP || date > finP) null
            else Math.round(minutes / 60.0 * coutHeure).toInt().let { cout ->
                Triple(date, cout * 100.0 / j.optInt("caPrevu"), JSONObject().put("coutPlan", cout).put("caPrevu", j.optInt("caPrevu")))
            }
        }
    }.distinctBy { it.first }
    // With no real points but some planned days, the period is shown as a forecast.
    val enPrevision = points.isEmpty() && prevus.isNotEmpty()
    // A forecast pools all planned costs over all forecast CA. The tile's own period reuses the
    // tile's share. Any other period computes it from the loaded days, leaving out the partial day
    // when that still gives a value.
    val pP = when {
        enPrevision -> prevus.sumOf { it.third.optInt("coutPlan") } * 100.0 / prevus.sumOf { it.third.optInt("caPrevu") }
        memePeriode -> p
        else -> pctMS(jours.filter { it.optString("date") !in faibles }) ?: pctMS(jours)
    }
    // Compared share: the tile's value for its own period, otherwise taken from the loaded
    // previous period.
    val paP = if (memePeriode) pa else pctMS(chargeAvant.value)
    val avant = if (memePeriode) libelleComparaison else if (semaineNav) "la semaine d'avant" else "le mois d'avant"
    val sousTitre = (paP?.let { "$avant : ${texteMasse(it)}" } ?: "") to KP.gris
    val titreP = if (memePeriode) titre else if (semaineNav) court(debutP) + " \u2013 " + court(finP) else titreMois(debutP)
    // Jusqu'à 8 semaines ou 2 mois après la période du jour de service.
    val maxFutur = if (semaineNav) (ChronoUnit.DAYS.between(lundiDe(limite), lundiDe(auj)) / 7).toInt() + 8
        else ChronoUnit.MONTHS.between(limite.withDayOfMonth(1), auj.withDayOfMonth(1)).toInt() + 2
    val videTexte = if (pret) "Pas de masse salariale sur cette période." else "Chargement…"
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The content receives every state and figure; !finP.isBefore(auj) tells it that the
        // period reaches the service day or later. maxFutur caps forward moves at the week count
        // from limite's Monday to the service day's Monday plus 8, or at the month count plus 2.
        DetailMasseContent(
            fermer, sansFaibles, jours, pret, !finP.isBefore(auj), id, semaineNav, cible, sousTitre, decalage, maxFutur,
            titreP, choix, choixSemaine, enPrevision, pP, paP, debutP, finP, points, prevus, bruts, faibles, plafond, cle,
            Palette.bleu, videTexte, pct, plans, planMois,
        )()
    }
}

// First and last day of the week (or month) shifted by `decalage` periods from `ref`.
internal fun detailMasseBornes(ref: LocalDate, semaine: Boolean, decalage: Int): Pair<LocalDate, LocalDate> {
    val debut: LocalDate
    val fin: LocalDate
    if (semaine) {
        // Example: for a Wednesday with decalage -1, the start is the Monday of the previous week
        // and the end is that Monday plus 6.
        debut = ref.minusDays((ref.dayOfWeek.value - 1).toLong()).plusWeeks(decalage.toLong())
        fin = debut.plusDays(6L)
    } else {
        // Month mode: the first of ref's month, shifted by decalage; the end is the day before the
        // next month's first, so any month length works.
        debut = ref.withDayOfMonth(1).plusMonths(decalage.toLong())
        fin = debut.plusMonths(1L).minusDays(1L)
    }
    return debut to fin
}

// Moves the displayed period by `delta`, staying between -60 and `max`, and clears the selection.
internal fun detailMasseAller(
    decalage: Int,
    periode: String?,
    max: Int,
    dateSel: MutableState<LocalDate?>,
    indexSel: MutableState<Int?>,
    delta: Int
) {
    val cible = decalage + delta
    // Moves only when a period is given and the target stays between -60 and max; otherwise
    // nothing changes.
    if (periode != null && cible <= max && cible >= -60) {
        Vibre.choix()
        // Both selections are cleared, because they point into the old period.
        dateSel.value = null
        indexSel.value = null
        // Setting NavMasse.decalage changes the load key in DetailMasse, which then loads again.
        NavMasse.decalage = cible
    }
}

private fun detailMasseDbl(json: JSONObject?, cle: String): Double? =
    if (json != null && json.has(cle) && !json.isNull(cle)) json.optDouble(cle) else null

// Formats a number of minutes as hours and minutes, e.g. 90 -> "1h30", -60 -> "-1h".
fun hmKomia(m: Int): String {
    val abs = Math.abs(m)
    val signe = if (m < 0) "-" else ""
    val heures = abs / 60
    val minutes = abs % 60
    // Minutes are zero-padded to two digits: 65 gives "1h05".
    val reste = if (minutes != 0) String.format(Locale.FRANCE, "%02d", minutes) else ""
    return signe + heures + "h" + reste
}

/** Carte « Planning de la semaine » : CA prévu, heures conseillées et planifiées par jour (TablePlanningContent). */
@Composable
fun TablePlanning(pl: JSONObject) {
    // TablePlanningContent returns a content lambda that is applied to the card's scope, with
    // numbers right-aligned.
    Carte { TablePlanningContent(pl, TextAlign.End)(this) }
}

/**
 * Minutes take priority; otherwise hours are converted, so 7.5 gives 450. With neither key,
 * optDouble gives NaN and Math.round turns it into 0.
 */
internal fun tablePlanningMinutesConseil(json: JSONObject): Int =
    if (json.has("minutesConseil")) json.optInt("minutesConseil") else Math.round(json.optDouble("heuresConseil") * 60).toInt()

internal fun tablePlanningMinutesPlan(json: JSONObject): Int? =
    when {
        // minutesPlan counts only when it is present and not JSON null.
        !json.isNull("minutesPlan") && json.has("minutesPlan") -> json.optInt("minutesPlan")
        // isNull is also true for a missing key, so a day with no plan at all gives null.
        json.isNull("heuresPlan") -> null
        else -> Math.round(json.optDouble("heuresPlan") * 60).toInt()
    }

@Composable
fun TotalMoisPlanning(t: JSONObject, nom: String) {
    // Missing totals read as 0 through optInt.
    val joursPlanifies = t.optInt("joursPlanifies")
    val minutesPlan = t.optInt("minutesPlan")
    val minutesConseil = t.optInt("minutesConseilPlanifies")
    Carte { TotalMoisPlanningContent(joursPlanifies, minutesConseil, minutesPlan, TextAlign.End, nom, t) }
}

// Performance index block for a period: a title row with an optional details toggle,
// period segments, a pager and, when details are shown, a slider for the weight.
@Composable
internal fun IndicesPeriodes(cle: String, margeC: Double, objectif: Double, showDetails: Boolean) {
    // Poids de la masse salariale face à l'attente, persisté par clé
    var indice by remember(cle) { mutableFloatStateOf(Api.prefs.getFloat("indicePoidsMS-" + cle, 0.5f)) }
    // Toggle for the weight slider; its state is also passed to the button label.
    val reglageEtat = remember { mutableStateOf(false) }
    var showSettings by reglageEtat
    // Keyed on cle, so a new key starts from an empty map until loadIndicesPeriodes fills it.
    val data = remember(cle) { mutableStateOf<Map<Int, BlocIndice>>(emptyMap()) }
    // Two pages: page 0 is the week and page 1 is the month.
    val pager = rememberPagerState(initialPage = 0) { 2 }
    val scope = rememberCoroutineScope()

    // Fills data with the index block of each page for this key.
    LaunchedEffect(cle) { loadIndicesPeriodes(cle, data) }

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Indice de performance", color = KP.gris, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                 modifier = Modifier.weight(1f))
            if (showDetails) {
                TextButton(onClick = { showSettings = !showSettings }) { with(IndicesPeriodesReglageText(reglageEtat)) { invoke() } }
            }
        }
        // Segment keys are page numbers as strings, so the selected segment follows the pager and
        // a tap scrolls the pager.
        Segments(listOf("0" to "Cette semaine", "1" to "Ce mois"), pager.currentPage.toString()) {
            scope.launch { pager.animateScrollToPage(it.toInt()) }
        }
        // Each page reads its block from data and shows a loading text until the block exists.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { page ->
            IndicesPeriodesPage(data, margeC, objectif, indice, page)
        }
        if (showSettings) {
            Row(verticalAlignment = Alignment.Top) {
                Text("Attente ${Math.round((1 - indice) * 100)} %", fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("Masse salariale ${Math.round(indice * 100)} %", fontSize = 13.sp)
            }
            // Continuous slider; each change is stored under the same key format that CarteIndice
            // uses.
            Slider(value = indice, onValueChange = {
                indice = it
                Api.prefs.edit().putFloat("indicePoidsMS-" + cle, it).apply()
            })
        }
    }
}

/** Une page de l'indice : la semaine (0) ou le mois (1) en cours, face à la période d'avant. */
@Composable
private fun IndicesPeriodesPage(data: MutableState<Map<Int, BlocIndice>>, objectifAttente: Double, objectifMasse: Double, poids: Float, page: Int) {
    // The page number is the key in the block map.
    val bloc = data.value[page]
    if (bloc == null) { Text("Chargement…", color = KP.gris, fontSize = 13.sp); return }
    // The real payroll share comes first; the forecast share is used when no real share exists.
    val masse = bloc.msReel ?: bloc.msPrevue
    // The weight is wrapped in a float state because indicesScore reads it that way; it is
    // remembered per weight value.
    val score = indicesScore(objectifAttente, objectifMasse, remember(poids) { mutableFloatStateOf(poids) }, bloc.attente, masse)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(bloc.titre, color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(score?.toString() ?: "—", fontSize = 26.sp, fontWeight = FontWeight.Black)
        bloc.attente?.let { a ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Attente ${minutesSecondes(a)} min", fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The wait uses haut = true, so a rising wait shows in red.
                Delta(a, bloc.attenteAvant, true)
            }
        }
        masse?.let { m ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // " prévue" marks a forecast-only share; when both exist, the forecast is added
                // after the real share.
                Text("Masse salariale ${texteMasse(m)}" + (if (bloc.msReel == null) " prévue" else bloc.msPrevue?.let { " · prévue ${texteMasse(it)}" } ?: ""),
                    color = couleurMasse(m, objectifMasse), fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Points difference from the previous period, when known.
                bloc.msAvant?.let { BadgePoints(m - it) }
            }
        }
        Text("comparé à ${bloc.nomAvant}", color = KP.gris, fontSize = 12.sp)
    }
}

/** Reads the moving-average weight. */
private fun readPoids(state: MutableFloatState): Float = state.floatValue
/** Boolean state of the period indices. */
private var MutableState<Boolean>.indiceBool: Boolean get() = this.value
    set(v) { this.value = v }

/** Reads the index blocks per period. */
private fun readBlocs(state: MutableState<Map<Int, BlocIndice>>): Map<Int, BlocIndice> = state.value
/** Replaces the index blocks per period. */
private fun setBlocMap(state: MutableState<Map<Int, BlocIndice>>, map: Map<Int, BlocIndice>) { state.value = map }

/**
 * Same clamp-and-round as carteIndiceBorne.
 */
private fun Double.borne100(): Int = Math.round(coerceIn(0.0, 100.0)).toInt()

/** Score from 0 to 100, weighting the two partial scores with the stored weight when both exist. */
internal fun indicesScore(
    actuel: Double,
    prevAn: Double,
    poidsMS: MutableFloatState,
    moy: Double?,
    baseL: Double?
): Int? {
    // Wait score, where moy is the wait and actuel its objective: 15 points off per minute over
    // the objective.
    val scoreMoyMobile = moy?.let { ((100 - (maxOf(0.0, it - actuel) * 15))).borne100() }
    // Payroll score, where baseL is the share and prevAn its target: 10 points off per point over
    // the target.
    val scoreBaseLendemain = baseL?.let { ((100 - (maxOf(0.0, it - prevAn) * 10))).borne100() }
    return when {
        // When both scores exist, they are weighted by the stored weight: 70 and 80 at weight 0.25
        // give 72.5, rounded to 73. Otherwise the one that exists is used, or null when neither
        // does.
        scoreMoyMobile != null && scoreBaseLendemain != null -> (scoreMoyMobile * (1.0 - readPoids(poidsMS)) + scoreBaseLendemain * readPoids(poidsMS).toDouble()).borne100()
        scoreMoyMobile != null -> scoreMoyMobile
        else -> scoreBaseLendemain
    }
}

private fun launchIndicesSelection(scope: CoroutineScope, state: PagerState, it: String): Unit {
    scope.launch { scrollIndicesPage(state, it) }
}

/** Stores the weight rounded to one decimal and persists it in the preferences. */
private fun setIndicesPoidsPrefs(s: String, state: MutableFloatState, f: Float): Unit {
    setPoids(state, Math.round(f * 10) / 10.0f)
    Api.prefs.edit().putFloat("indicePoidsMS-$s", readPoids(state)).apply()
}
/** Sets the moving-average weight. */
private fun setPoids(state: MutableFloatState, f: Float) { state.floatValue = f }

/** Blurs the content when active, or makes it almost transparent where blur is unavailable. */
fun Modifier.flouCA(actif: Boolean): Modifier {
    // When the flag is off, the modifier is returned unchanged.
    if (!actif) return this
    // Modifier.blur only renders on Android 12 (API 31, S) and later, so older versions make the
    // content nearly transparent instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.blur(10.dp) else this.alpha(0.08f)
}

