/*
 * Shows a restaurant's customer waiting time. AttenteView polls the server in a loop for its
 * state, the merged order feed and the stored curves, and keeps them in Compose state holders.
 * From these it derives the live wait, a colour and the usual forecast, then lays everything out
 * in one or two columns depending on width. The holders themselves, not only their values, are
 * passed to AttenteGauche and attenteDroite, so those read and write the same state the loop
 * fills. Charts are drawn on Canvas: CourbeService (smoothed real wait against a forecast
 * corridor), CourbeServiceDegrade (colour-graded line with local peaks), EnCours (step count of
 * open orders) and Comparaison (past services); Tableau lists orders with a detail dialog.
 */
package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.Triple
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Shared hour:minute formatter used by heureDe; it formats in the device's default time zone, so
 * every displayed clock time is local device time.
 */
private val HEURE = SimpleDateFormat("HH:mm", Locale.FRANCE)
/**
 * Colour of every forecast element: the corridor, forecast line, start/peak band and projected
 * dotted line.
 */
private val VIOLET = Color(0xFFA1A1FF)

/** Heure locale d'un instant (ms epoch). */
fun heureDe(ms: Double): String = HEURE.format(Date(ms.toLong()))


/** Les instants ISO du serveur (`+02:00`) → epoch ms. Couvre les variantes avec/sans millisecondes. */
fun isoMs(s: String?): Double? {
    // A null input gives null, so callers can chain optional JSON fields straight into this
    // function.
    if (s == null) return null
    // Pattern X accepts offsets such as +02:00 as well as Z. Locale.US keeps digit parsing
    // independent of the device language. A string without a fraction fails the first pattern and
    // is read by the second.
    for (f in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")) {
        // A parse failure, or a null result hitting the !!, lands in the catch below, which moves
        // on to the next pattern.
        try {
            // On essaie la variante avec millisecondes d'abord, puis sans.
            return SimpleDateFormat(f, java.util.Locale.US).parse(s)!!.time.toDouble()
        } catch (_: Exception) {}
    }
    // Neither pattern matched; callers treat the instant as absent.
    return null
}

/**
 * Formats fractional minutes as m:ss. Example: 7.26 min is 435.6 s, which rounds to 436 s and
 * gives "7:16".
 */
fun minutesSecondes(min: Double): String {
    // Rounding to whole seconds before splitting means 0.999 min becomes 60 s and shows "1:00"
    // rather than "0:60".
    val s = Math.round(min * 60).toInt()
    return "%d:%02d".format(Locale.FRANCE, s / 60, s % 60)
}

/**
 * La mesure "attente du client" : en direct pendant le coup de feu, résumé sinon.
 */
@Composable
fun AttenteView(
    url: String,
    restoId: String,
    ouvrirAvis: (() -> Unit)? = null,
    ouvrirCaisse: (() -> Unit)? = null,
    tablette: Boolean = false,
    urgence: (@Composable () -> Unit)? = null,
    menage: (@Composable () -> Unit)? = null,
    // Carte affichée à la place de la colonne de droite ; null = mesure seule.
    rappel: (@Composable () -> Unit)? = null,
) {
    // Each value is kept as a holder plus a delegated var. The holders (names ending in E) are
    // passed to AttenteGauche, attenteDroite and couleurPour, which read the same state this
    // function writes through the delegates.
    val dE = remember { mutableStateOf<JSONObject?>(null) }
    var d by dE
    val commandesE = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var commandes by commandesE // flux des commandes fusionné
    val courbesE = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var courbes by courbesE
    // Default thresholds of 7 and 5 minutes, replaced first by the restaurant settings and then by
    // the server's seuils on each successful poll.
    val objectifE = remember { mutableDoubleStateOf(7.0) }
    var objectif by objectifE
    val orangeE = remember { mutableDoubleStateOf(5.0) }
    var orange by orangeE
    var erreur by remember { mutableStateOf<String?>(null) }

    // Starts as "direct". The effect keyed on enService switches it at each change of rush state,
    // and modeE is also handed to attenteDroite.
    val modeE = remember { mutableStateOf("direct") }
    var mode by modeE // direct | service
    val choisisE = remember { mutableStateOf<List<String>>(emptyList()) }
    var choisis by choisisE
    /** L'horloge de l'écran, rafraîchie chaque seconde. */
    val maintenantMsE = remember { mutableDoubleStateOf(System.currentTimeMillis().toDouble()) }
    // Ticked once a second by the clock effect below; reading it here makes the live extrapolation
    // and the forecast index recompute every second.
    var maintenantMs by maintenantMsE
    val luAE = remember { mutableDoubleStateOf(0.0) }
    // 0.0 means no poll has succeeded yet. The resume observer uses it to skip the very first
    // load, and the wait extrapolation measures data age against it.
    var luA by luAE // dernier relevé réussi du serveur (ms)

    /** Heure du serveur − heure de l'appareil (ms). */
    val decalageE = remember { mutableDoubleStateOf(0.0) }
    // Example: if serverTime is 1 500 ms ahead of the device clock, decalage is 1500, and device
    // time plus decalage gives server time.
    var decalage by decalageE
    // Key of the loading LaunchedEffect: incrementing it cancels the running loop and starts a new
    // one from the settings fetch.
    var nbOrders by remember { mutableIntStateOf(0) } // incrémenté pour relancer le chargement
    val miseAJourE = remember { mutableStateOf(false) }
    // True from a resume until the next successful poll, and reset to false there.
    var miseAJour by miseAJourE

    // The effect is keyed on the owner, so a new lifecycle owner removes the old observer and
    // registers a fresh one.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Au retour au premier plan, relance le chargement s'il a déjà abouti une fois.
        val observateur = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && luA > 0.0) {
                // Flags the screen as refreshing until the restarted loop's next successful poll
                // resets it.
                miseAJour = true
                // Changing the key restarts the loop at once, rather than waiting out a 10 s
                // delay.
                nbOrders++
            }
        }
        // The observer is added in the effect body and removed in onDispose, so it lives exactly
        // as long as this composition with this owner.
        owner.lifecycle.addObserver(observateur)
        onDispose { owner.lifecycle.removeObserver(observateur) }
    }

    /** Réglages du restaurant, puis relevé en boucle : état du serveur, flux des commandes,
     *  courbes (au plus toutes les 10 min). */
    LaunchedEffect(url, nbOrders) {
        // Settings are read once per restart of the loop. Any failure is swallowed and the
        // thresholds keep their current values.
        try {
            val valeurs = Api.obj("api/manager/restaurants/$restoId/reglages").o("valeurs")
            // Only keys that are present overwrite a threshold; a missing key leaves the previous
            // value.
            valeurs?.d("objectifMin")?.let { objectif = it }
            valeurs?.d("orangeMin")?.let { orange = it }
        } catch (_: Exception) {}
        // Local to each run of the effect, so a restart starts at 0 and reloads the curves on its
        // first pass.
        var derniereCourbes = 0L
        // Runs until the effect is cancelled by a key change or by leaving the composition; the
        // delay at the end is the point where that cancellation normally takes effect.
        while (true) {
            try {
                // Each poll is capped at 8 s. On timeout or error d keeps its previous value, so
                // the screen goes on showing the last data.
                d = withTimeout(8000L) { Api.tablette(url) }
                erreur = null
                luA = System.currentTimeMillis().toDouble()
                miseAJour = false
                // The offset is taken against the device clock read right after the response, so
                // request latency is included in it.
                d?.d("serverTime")?.let { decalage = it - System.currentTimeMillis() }
                // Server thresholds take precedence over the settings values on every successful
                // poll.
                d?.o("seuils")?.let { seuils ->
                    seuils.d("objectif")?.let { objectif = it }
                    seuils.d("orange")?.let { orange = it }
                }
            } catch (_: Exception) {
                // Only the error text is set; it is shown solely while d is still null (see the
                // layout below).
                erreur = "Impossible de joindre le serveur."
            }

            // Flux depuis le début du service (au plus tard 5 h du matin), relevé par tranches de 6 h.
            val fenetre = d?.o("ng")?.o("window")
            // The day begins at 05:00. Subtracting 5 h before taking the date means that at 02:30
            // the start is 05:00 of the previous day, while at 14:00 it is 05:00 of the same day.
            val debutJournee = LocalDateTime.now().minusHours(5L).toLocalDate().atTime(5, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().toDouble()
            // Uses the earlier of the day start and the service window start; without a window, or
            // with an unparseable one, it is the day start.
            val debut = minOf(debutJournee, isoMs(fenetre?.s("start")) ?: debutJournee)
            // The end lies 10 minutes past the device clock, so orders stamped slightly ahead of
            // it are still fetched.
            val fin = System.currentTimeMillis() + 600_000.0
            try {
                val liste = mutableListOf<JSONObject>()
                // Example: start 05:00, fin 14:10 gives two requests, 05:00–11:00 and 11:00–14:10,
                // each bounded by jusqua.
                var de = debut.toLong()
                while (de < fin.toLong()) {
                    val jusqua = minOf(fin.toLong(), de + 21_600_000L)
                    // Each slice has its own 8 s timeout. Any failure abandons the whole merge,
                    // and commandes keeps its previous list.
                    val texte = withTimeout(8000L) { Api.tabletteLire(url, "orders.json?from=$de&to=$jusqua") }
                    // An order lying on a slice boundary can come back in two slices; the check
                    // below keeps only its first copy.
                    for (c in JSONObject(texte).a("orders").objets()) {
                        // Même numéro à moins d'une minute d'écart = même commande.
                        if (liste.none {
                                // Duplicate test: same "num" text and start values "s" less than
                                // 60 000 ms apart. Missing "s" counts as 0, so two such orders
                                // with the same number merge.
                                it.optString("num") == c.optString("num") &&
                                    Math.abs(it.optDouble("s", 0.0) - c.optDouble("s", 0.0)) < 60_000.0
                            }) liste.add(c)
                    }
                    de = jusqua
                }
                // Sorted by start time ascending; orders without "s" sort first.
                commandes = liste.sortedBy { it.optDouble("s", 0.0) }
            } catch (_: Exception) {}

            // Curves are refreshed at most every 10 minutes. On failure the timestamp is not
            // updated, so the next pass tries again.
            if (System.currentTimeMillis() - derniereCourbes > 600_000L) {
                try {
                    courbes = JSONObject(Api.tabletteLire(url, "curves.json")).a("curves").objets()
                    derniereCourbes = System.currentTimeMillis()
                } catch (_: Exception) {}
            }

            // Polls every 3 s during the rush and every 10 s otherwise.
            val enRush = d?.o("ng")?.b("inRush") == true
            delay(if (enRush) 3000L else 10000L)
        }
    }

    // Independent one-second clock; it never touches the network, it only refreshes maintenantMs.
    LaunchedEffect(Unit) {
        while (true) {
            maintenantMs = System.currentTimeMillis().toDouble()
            delay(1000L)
        }
    }

    val ng = d?.o("ng")
    // Only an explicit true counts as in service; a missing ng or inRush counts as out of service.
    val enService = ng?.b("inRush") == true
    // Le mode suit le coup de feu : « direct » pendant, « service » en dehors.
    LaunchedEffect(enService) {
        // Only the two values "direct" and "service" are swapped. Any other mode is left as is,
        // and between transitions the mode can be changed elsewhere through modeE.
        if (!enService && mode == "direct") {
            mode = "service"
        } else if (enService && mode == "service") {
            mode = "direct"
        }
    }

    // Attente du premier client en cours : recalée sur le journal si cohérente, sinon
    // extrapolée (au plus 8 s) depuis le dernier relevé.
    var direct = ng?.d("firstOrderWaitMin") ?: 0.0
    // Out of service, firstOrderWaitMin is shown exactly as reported.
    if (enService) {
        val enCours = ng?.i("ordersInProgress") ?: 0
        // Adjustment applies only while orders are in progress and a positive wait was reported.
        if (enCours > 0 && direct > 0.0) {
            // Seconds since the last successful poll, measured on the device clock.
            val age = (maintenantMs - luA) / 1000
            // Earliest start among log entries that are still open and not drinks only; entries
            // whose start does not parse are dropped.
            val premier = d?.a("ngLog").objets()
                .filter { it.s("endTime") == null && it.b("drinksOnly") != true }
                .mapNotNull { isoMs(it.s("startTime")) }
                .minOrNull()
            // Minutes since that start, using server time (device time plus decalage). Example:
            // start 270 000 ms before server now gives 4.5 min.
            val vecu = if (premier != null) (maintenantMs + decalage - premier) / 60000 else null
            // Example: direct 4.0, age 6 s, so the expected value is 4.1. A vecu of 4.3 differs by
            // 0.2 < 0.6 and replaces direct. A vecu of 5.0 differs by 0.9 and is rejected, as is
            // any vecu once data is over 15 s old.
            if (age <= 15.0 && vecu != null && Math.abs(vecu - (direct + minOf(age, 8.0) / 60)) < 0.6) {
                direct = vecu
            } else {
                // Otherwise extrapolates by the data's age, clamped to 0–8 s. Example: age 20 s
                // adds 8/60 ≈ 0.13 min; a negative age adds nothing.
                direct += minOf(maxOf(age, 0.0), 8.0) / 60
            }
        }
    }

    val resume = ng?.o("rushSummary")
    // Prefers maxMin from rushSummary. Otherwise takes the largest "wait" among orders not flagged
    // boissons or dr, and is null when no order has a wait.
    val plusLongue = resume?.d("maxMin") ?: commandes
        .filter { it.b("boissons") != true && it.b("dr") != true }
        .mapNotNull { it.d("wait") }
        .maxOrNull()

    // Example with orange 5 and objectif 7: 4.9 → green, 6 → yellow, 7 and above → red.
    fun couleurPour(min: Double): Color = when {
        min < orange -> Color.Green
        min < objectif -> Color.Yellow
        else -> Color.Red
    }

    // Grey when out of service with no summary. In service it colours the live wait; otherwise it
    // colours avgMin, which defaults to 0.0 and so shows green.
    val couleur = if (!enService && resume == null) KP.gris
    else couleurPour(if (enService) direct else resume?.d("avgMin") ?: 0.0)

    // Prévision « habituelle » : une valeur par pas de stepSec depuis start.
    val prevision = ng?.o("forecast")
    // Forecast series: one value per stepSec seconds from start, turned into (epoch ms, minutes)
    // pairs.
    val debutPrev = isoMs(prevision?.s("start"))
    val pas = prevision?.d("stepSec")
    val valeurs = prevision?.a("values")
    // Example: stepSec 300, so k = 3 sits at start + 900 000 ms. The list is empty when start,
    // step or values is missing.
    val habituel = if (debutPrev != null && pas != null && valeurs != null) {
        (0 until valeurs.length()).map { k -> (debutPrev + k * pas * 1000) to valeurs.optDouble(k) }
    } else {
        emptyList()
    }
    // Parsed a second time on purpose here: the index below also requires a positive step.
    val debutPrevMaintenant = isoMs(prevision?.s("start"))
    val pasPrev = prevision?.d("stepSec") ?: 0.0
    val habituelMaintenant = if (debutPrevMaintenant != null && pasPrev > 0.0) {
        // Index of the step containing now. Example: 17 minutes after start with 300 s steps gives
        // floor(1020/300) = 3. Before start the index is negative, and past the end it is out of
        // range; getOrNull gives null in both cases.
        habituel.getOrNull(floor((maintenantMs - debutPrevMaintenant) / (pasPrev * 1000)).toInt())?.second
    } else {
        null
    }

    // BoxWithConstraints exposes the available width that chooses the layout below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val largeur = maxWidth
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error text appears only before any successful load; later failures keep the old
            // data on screen with no message.
            if (erreur != null && d == null) {
                Text(erreur!!, color = KP.gris, modifier = Modifier.padding(top = 40.dp))
            }
            // caisseReliee defaults to true, so only an explicit false marks the till as not
            // linked.
            val caisseNonReliee = ng != null && !ng.optBoolean("caisseReliee", true)

            // Left column content as a lambda, so the same block can be placed in either layout.
            // It passes both plain values and state holders to AttenteGauche and runs its
            // Content() in the column scope.
            val gauche: @Composable ColumnScope.() -> Unit = {
                with(AttenteGauche(
                    caisseNonReliee, tablette, ng, enService, resume, couleur, plusLongue, habituelMaintenant,
                    ouvrirAvis, menage, ouvrirCaisse, dE, luAE, decalageE, objectifE, orangeE, maintenantMsE, urgence, direct,
                )) { Content() }
            }

            // An empty JSONObject stands in for ng before the first load. The colour callback
            // reads thresholds through the holders, so it always uses their current values.
            val droite = attenteDroite(
                ng ?: JSONObject(), habituel, enService, modeE, miseAJourE, commandesE, objectifE, orangeE,
                maintenantMsE, courbesE, choisisE, dE,
            ) { couleurPour(objectifE, orangeE, it) }

            // At 840 dp and wider: a fixed 420 dp left column beside a right column that takes the
            // remaining width.
            if (largeur >= 840.dp) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        gauche()
                    }
                    // When provided, rappel replaces the right column entirely.
                    if (rappel != null) {
                        Box(Modifier.weight(1f)) { rappel() }
                    } else {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            droite()
                        }
                    }
                }
            } else {
                // Narrow layout: rappel on top, then the left content, and the right content only
                // when the till is linked and there is no rappel.
                rappel?.invoke()
                gauche()
                if (!caisseNonReliee && rappel == null) {
                    droite()
                }
            }
        }
    }
}

/**
 * Plots the service: the smoothed real wait from waitHistory, the forecast with a ±15 % corridor,
 * the objective line, the predicted peak and the point where the forecast ends. The time axis is
 * fitted to the model window. With ensemble it also shows EnCours below the chart, and a legend
 * follows.
 */
@Composable
internal fun CourbeService(
    svc: JSONObject?, forecast: List<Pair<Double, Double>>, encours: List<JSONObject>,
    objectifMin: Double, attenteActuelle: Double, ensemble: Boolean, maintenant: Double) {
    // History samples whose "t" does not parse are dropped; the wait value itself is read with
    // optDouble.
    val hist = svc?.a("waitHistory").objets()
        .mapNotNull { o -> isoMs(o.s("t"))?.let { it to o.optDouble("wait") } }
    val lisse = lisser(hist)
    // Time of the last raw sample, or now when there is no history; the forecast and the axis are
    // anchored on it.
    val dernier = hist.lastOrNull()?.first ?: maintenant
    // Keeps only the forecast more than 2.5 minutes after the last real sample, so the two curves
    // do not overlap.
    val fcWin = forecast.filter { it.first > dernier + 2.5 * 60_000 }
    // A peak is the highest remaining forecast value, and only if it reaches at least 3 minutes.
    val pic = fcWin.maxByOrNull { it.second }?.takeIf { it.second >= 3.0 }
    // Last forecast point before the peak that is under 35 % of it, falling back to the first
    // point before the peak. Example: peak 10 min means the threshold is 3.5 min.
    val fin = pic?.let { p ->
        fcWin.filter { it.first <= p.first }
            .lastOrNull { it.second < 0.35 * p.second }?.first
            ?: fcWin.firstOrNull { it.first <= p.first }?.first
    }
    // Fenêtre de service du modèle : la courbe s'y cale
    val wStart = isoMs(svc?.o("window")?.s("start"))
    // Window bounds are used only when both parse and start comes before end.
    val wEnd = isoMs(svc?.o("window")?.s("end"))
    // Nothing to draw (at most 2 smoothed points and no forecast): shows a message and returns
    // before the canvas.
    if (lisse.size <= 2 && fcWin.isEmpty()) { Text("Pas encore de courbe pour ce service.",
        color = KP.gris, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp)); return }
    // Axe de temps :
    //  - fenêtre connue, service EN COURS : de juste avant la première attente réelle
    //    jusqu'après le pic prévu, borné par la fenêtre
    //  - fenêtre connue sinon : la fenêtre entière
    //  - pas de fenêtre : du premier au dernier point lissé
    val fenetre = if (wStart != null && wEnd != null && wStart < wEnd) {
        if (ensemble) {
            // First sample above half a minute, that is, the first real wait of the service.
            val fall = hist.firstOrNull { it.second > 0.5 }
            // Example: first real wait at 12:00 gives x0o = 11:50; with none, 20 minutes before
            // the last sample.
            val x0o  = fall?.first?.minus(10 * 60_000) ?: (dernier - 20 * 60_000)  // juste avant la première attente réelle
            val x0   = max(x0o, wStart)
            val x1o  = pic?.let { it.first + 6 * 60_000 } ?: (dernier + 20 * 60_000)
            // Right edge is 6 minutes after the peak, but at least 15 minutes after the last
            // sample and never past the window end.
            val x1   = min(max(x1o, dernier + 15 * 60_000), wEnd)
            // Aucune commande en cours : la durée avant « now » vaut les 2/3 de celle
            // d'après, ancrée sur now.
            val commandesNow = svc?.i("ordersInProgress") ?: 0
            // Example: x1 is 30 minutes after the last sample, so the left edge is 20 minutes
            // before it, never before the window start.
            val x0Final = if (commandesNow == 0) {
                val maxDurée = x1 - dernier
                val x0Décalé = dernier - maxDurée * 2 / 3
                maxOf(wStart, x0Décalé)
            } else x0
            // A degenerate range falls back to the whole window.
            if (x0Final < x1) x0Final to x1 else wStart to wEnd
        } else wStart to wEnd
    } else {
        // Sans fenêtre : du premier au dernier point lissé
        val x0o = lisse.firstOrNull()?.first ?: maintenant
        val x1o = lisse.lastOrNull()?.first ?: (maintenant + 60_000)
        x0o to x1o
    }
    // Only smoothed points within the chosen axis are drawn.
    val vis = lisse.filter { it.first in fenetre.first..fenetre.second }
    // Example: highest value 8 and objectif 7 gives max(8, 8) = 8, then 8 × 1.3 = 10.4, rounded up
    // to the next multiple of 5 = 15. The result is never below 10.
    val yMax = maxOf(vis.maxOfOrNull { it.second } ?: 0.0,
                     fcWin.maxOfOrNull { it.second } ?: 0.0, objectifMin + 1).let {
        (ceil(it * 1.3 / 5) * 5).coerceAtLeast(10.0) }
    val measurer = rememberTextMeasurer()
    val col = KP.gris; val c0 = KP.trait; val tCol = KP.texte
    // grandEcran() picks the taller 340 dp canvas.
    Canvas(Modifier.fillMaxWidth().height(if (grandEcran()) 340.dp else 240.dp)) {
        val (x0, x1) = fenetre
        // Linear time-to-x mapping across the full canvas width; points outside the range land off
        // the canvas.
        fun x(t: Double) = (size.width * ((t - x0) / (x1 - x0))).toFloat()
        // Value 0 at the bottom edge, yMax at the top.
        fun y(v: Double) = (size.height * (1 - v / yMax)).toFloat()
        fun heure(t: Double) = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(t.toLong()))
        // One dp in pixels; the line widths below are multiples of it.
        val epaisseur = 1.dp.toPx()
        // drawText measures a text in the room left between its top-left and the canvas' edges: a label anchored on
        // a point of the curves is moved back inside the canvas, whole.
        fun etiquette(m: TextMeasurer, texte: String, topLeft: Offset, style: TextStyle) = m.measure(texte, style).let { t ->
            drawText(t, topLeft = Offset(topLeft.x.coerceIn(0f, max(0f, size.width - t.size.width)),
                topLeft.y.coerceIn(0f, max(0f, size.height - t.size.height))))
        }
        // Minutes (pas 5 ou 10 selon la durée)
        val pas = if ((x1 - x0) / 60_000 > 180) 10 * 60_000.0 else 5 * 60_000.0
        // Gridlines start at the first multiple of the step (5 minutes, or 10 minutes beyond 3
        // hours) counted from the epoch.
        var m = ceil(x0 / pas) * pas
        while (m <= x1) {
            drawLine(c0, Offset(x(m), 0f), Offset(x(m), size.height), 1f)
            m += pas
        }
        // Heures (libellés, sans ligne verticale)
        var h = ceil(x0 / 3_600_000) * 3_600_000.0
        // Hour labels sit on whole epoch hours and are formatted in local time, near the bottom
        // edge.
        while (h <= x1) {
            drawText(measurer, heure(h), topLeft = Offset(x(h), size.height - 14),
                style = TextStyle(color = col, fontSize = 10.sp))
            h += 3_600_000
        }
        // Graduations des minutes d'attente
        run {
            // Wait labels every 5 minutes from 0 up to yMax.
            val labEvery = 5.0
            var v = 0.0; while (v <= yMax) {
                drawText(measurer, v.toInt().toString(), topLeft = Offset(4f, y(v) - 18),
                    style = TextStyle(color = col, fontSize = 10.sp))
                v += labEvery
            }
        }
        // Builds an open path from the points, passing each value through valeur before mapping
        // it; the corridor edges use this to shift values.
        fun trace(pts: List<Pair<Double, Double>>, valeur: (Double) -> Double) = Path().apply {
            pts.forEachIndexed { idx, (t, v) ->
                if (idx == 0) moveTo(x(t), y(valeur(v))) else lineTo(x(t), y(valeur(v)))
            }
        }
        // Draws a curve clipped to the time range; fewer than two points inside the range draws
        // nothing.
        fun courbe(pts: List<Pair<Double, Double>>, couleur: Color, trait: Float,
                   dash: PathEffect? = null) {
            val p = pts.filter { (it.first in x0..x1) }
            if (p.size < 2) return
            drawPath(trace(p) { it }, couleur, style = Stroke(width = trait, pathEffect = dash))
        }
        // Couloir autour de la prévision (+15 % / -15 %)
        if (fcWin.size >= 2) {
            // Objectif non dépassé, ou hors service en cours : le bas du couloir
            // descend, plancher 0.
            val tombe = !ensemble || (pic != null && (pic.second - objectifMin) < 0)
            // Example v = 10: the lower edge is 6.8 when tombe (subtracting 2 before the 15 %),
            // otherwise 8.5. It never goes below 0.
            val bas: (Double) -> Double = { v -> if (tombe) maxOf((v - 2.0) * 0.85, 0.0) else maxOf(v * 0.85, 0.0) }
            // Upper edge is +15 %, capped at 1.5 × yMax.
            val haut: (Double) -> Double = { v -> (v * 1.15).coerceAtMost(yMax * 1.5) }
            // Closed band: the upper edge runs forward in time, the lower edge is added in
            // reverse, then the shape is closed.
            val aRemplir = trace(fcWin, haut).apply {
                fcWin.asReversed().forEach { (t, v) -> lineTo(x(t), y(bas(v))) }
                close()
            }
            // Translucent fill first, then both edges drawn as thin lines over it.
            drawPath(aRemplir, VIOLET.copy(alpha = 0.12f))
            drawPath(trace(fcWin, haut), VIOLET.copy(alpha = 0.70f), style = Stroke(width = epaisseur * 0.8f))
            drawPath(trace(fcWin, bas), VIOLET.copy(alpha = 0.70f), style = Stroke(width = epaisseur * 0.8f))
        }
        // The forecast line itself, at double width, on top of the corridor.
        courbe(fcWin, VIOLET, epaisseur * 2f)
        // Objectif en pointillé
        if (yMax >= objectifMin) drawLine(Palette.rouge.copy(alpha = 0.7f), Offset(x(x0), y(objectifMin)),
            Offset(x(x1), y(objectifMin)), 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 5f)))
        // Pic prévu, puis retour sous l'objectif
        if (pic != null) {
            // Marks the peak, with its time and rounded minutes in a label that etiquette keeps
            // inside the canvas.
            drawCircle(Palette.rouge, 5.5f, Offset(x(pic.first), y(pic.second)))
            etiquette(measurer, "vers ${heure(pic.first)} · ~${pic.second.toInt()} min",
                topLeft = Offset(x(pic.first) + 8, y(pic.second) + 4),
                style = TextStyle(color = tCol, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            // The point fin is placed on the objective line at the fin time, with a dashed drop to
            // the time axis.
            if (fin != null) {
                drawCircle(Palette.vert, 6f, Offset(x(fin), y(objectifMin)))
                if (yMax >= objectifMin) drawLine(Palette.vert, Offset(x(fin), size.height),   // repli → axe des temps
                    Offset(x(fin), y(objectifMin)), 1.5f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                etiquette(measurer, "retour sous le FTH ~${heure(fin)}",
                    topLeft = Offset(x(fin) + 8, y(objectifMin) + 4),
                    style = TextStyle(color = tCol, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
        // Attente réelle (lissée), pointillée pendant le service en cours
        courbe(vis, Palette.vert, epaisseur * 2f, if (ensemble) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null)
        // The last point uses the live wait passed in, not the last sample's value, so it matches
        // the displayed figure.
        hist.lastOrNull()?.let { drawCircle(Palette.vert, 4f, Offset(x(it.first), y(attenteActuelle))) }
        // Labels neutres, dans le graphe : couleur par défaut, petite police
        etiquette(measurer, "true WT", topLeft = Offset(x(x0) + 4, y(pic?.second ?: 12.0)),
            style = TextStyle(color = tCol, fontSize = 11.sp))
        // Label placed at the middle forecast point, under the line.
        fcWin.getOrNull(fcWin.size / 2)?.let { (t, v) ->
            etiquette(measurer, "preselect", topLeft = Offset(x(t), y(v) + 4),
                style = TextStyle(color = VIOLET, fontSize = 11.sp))
        }
    }
    // The open-orders strip shares the chart's time range.
    if (ensemble) EnCours(encours, fenetre, maintenant)
    // Légende (alignée en haut)
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top) {
        // The forecast entry appears only when a forecast exists, with its scope in brackets when
        // present.
        Legende(Palette.vert, "Réel")
        if (forecast.isNotEmpty()) Legende(VIOLET, "Habituel${svc?.o("forecast")?.s("scope")?.let { " ($it)" } ?: ""}")
        // Objective shown as whole minutes, truncated.
        Legende(Palette.rouge, "Objectif ${objectifMin.toInt()} min")
    }
}

/**
 * Draws a wait curve whose colour follows its height. The line is red above seuilRouge, orange
 * near seuilOrange and green below. The chart also has a red zone, an optional violet band from
 * debut to the peak with time pills, a dotted projection, up to 3 local peaks and hour ticks.
 * Values above duree are pinned to the top edge.
 */
@Composable
private fun CourbeServiceDegrade(
    pts: List<Pair<Double, Double>>,
    prolongee: List<Pair<Double, Double>>,
    pointsBruts: List<Pair<Double, Double>>,
    plageTemps: Pair<Double, Double>,
    duree: Double,
    seuilRouge: Double,
    seuilOrange: Double,
    pic: Pair<Double, Double>?,
    avecPic: Boolean,
    couleurGrille: Color,
    couleurTexte: Color,
    couleurLabel: Color,
    debut: Double?,
) {
    // A single text measurer shared by every label of this canvas.
    val m = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(228.dp)) {
        // The margins make room for value labels on the left, time pills under the axis and peak
        // labels above the curve.
        val padG = 30.dp.toPx()   // marge gauche (axe des ordonnées)
        val padB = 30.dp.toPx()   // marge du bas (axe du temps)
        val padH = 26.dp.toPx()   // marge du haut (annotations de pics)
        val w = size.width - padG
        val h = size.height - padB - padH
        // Maps time into the plot width after the left margin.
        fun px(t: Double) = padG + ((t - plageTemps.first) / (plageTemps.second - plageTemps.first)).toFloat() * w
        // Values are clamped to 0..duree, so the curve never leaves the plot area vertically.
        fun py(v: Double) = padH + h * (1f - (v / duree).toFloat().coerceIn(0f, 1f))

        // Grille des durées (toutes les 5 min)
        var gm = 0.0
        // Horizontal grid line and label every 5 minutes, up to duree.
        while (gm <= duree) {
            drawLine(couleurGrille, Offset(padG, py(gm)), Offset(size.width, py(gm)), strokeWidth = 1f)
            // Labels are drawn slightly above their grid line.
            ecrire(m, "${gm.toInt()}", Offset(2f, py(gm) - 8.dp.toPx()), couleurTexte, taille = 10)
            gm += 5.0
        }

        // Zone rouge au-dessus du seuil critique
        drawRect(
            Palette.rouge.copy(alpha = 0.14f),
            topLeft = Offset(padG, py(duree)),
            size = Size(w, py(seuilRouge) - py(duree)),
        )

        // Bande violette translucide entre le début et l'instant du pic prédit.
        if (avecPic && pic != null && debut != null && pic.first > debut) {
            // Band from debut to the peak time, over the full plot height; drawn only when the
            // peak comes after debut.
            val xD = px(debut); val xP = px(pic.first)
            drawRect(VIOLET.copy(alpha = 0.13f), Offset(xD, py(duree)), Size(xP - xD, h))
            // Ligne verticale au début de la bande.
            drawLine(
                VIOLET.copy(alpha = 0.85f),
                Offset(px(debut), py(duree)),
                Offset(px(debut), py(0.0)),
                strokeWidth = 2.dp.toPx(),
            )
            // Ligne verticale à l'instant du pic.
            drawLine(
                VIOLET.copy(alpha = 0.85f),
                Offset(px(pic.first), py(duree)),
                Offset(px(pic.first), py(0.0)),
                strokeWidth = 2.dp.toPx(),
            )
            // Pastilles sous l'axe : « Début HH:mm » ancrée sur la ligne de début,
            // « Pic HH:mm · ≈ N min » alignée à droite sur la ligne du pic.
            pastille(m, "Début ${heureDe(debut)}", Offset(px(debut) + 2f, py(0.0) + 4f), aDroite = false)
            // Anchored on the right, so the pill ends at the peak line.
            pastille(m, "Pic ${heureDe(pic.first)} · ≈ ${Math.round(pic.second)} min", Offset(px(pic.first) - 2f, py(0.0) + 4f), aDroite = true)
        }

        // Seuil critique (ligne pleine)
        drawLine(Palette.rouge, Offset(padG, py(seuilRouge)), Offset(size.width, py(seuilRouge)), strokeWidth = 2.5.dp.toPx())

        // A line and a filled area are drawn only with at least two points.
        if (pts.size > 1) {
            // Fraction from the top where the red threshold lies. Example: duree 20 and seuilRouge
            // 10 give 0.5; the result is kept within 0.02–0.98.
            val stR = (1 - seuilRouge / duree).toFloat().coerceIn(0.02f, 0.98f)
            // Example: seuilOrange 6 gives 0.7. It is forced at least 0.01 below the red stop, so
            // the gradient stops stay in order.
            val stO = maxOf(stR + 0.01f, (1 - seuilOrange / duree).toFloat().coerceAtMost(0.99f))
            val yTop = py(duree); val yBot = py(0.0)
            // The gradient spans from the top of the plot to the bottom, so a colour at a given
            // height stands for a given wait.
            val lineBrush = Brush.verticalGradient(
                0f to Palette.rouge, stR to Palette.rouge,
                stO to Palette.orange, minOf(1f, stO + 0.02f) to Palette.vert, 1f to Palette.vert,
                startY = yTop, endY = yBot,
            )
            // The area uses the same stops with decreasing opacity towards the bottom.
            val areaBrush = Brush.verticalGradient(
                0f to Palette.rouge.copy(alpha = 0.55f), stR to Palette.rouge.copy(alpha = 0.35f),
                stO to Palette.orange.copy(alpha = 0.18f), 1f to Palette.vert.copy(alpha = 0.08f),
                startY = yTop, endY = yBot,
            )
            // Line through the points in list order; the points are assumed to be in time order.
            val linePath = Path().apply {
                pts.forEachIndexed { i, p -> if (i == 0) moveTo(px(p.first), py(p.second)) else lineTo(px(p.first), py(p.second)) }
            }
            // The area is the line closed down to the axis at both ends.
            val areaPath = Path().apply {
                addPath(linePath)
                lineTo(px(pts.last().first), yBot); lineTo(px(pts.first().first), yBot); close()
            }
            // The area is drawn first, so the thicker line sits on top of it.
            drawPath(areaPath, areaBrush)
            drawPath(linePath, lineBrush, style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        // Projection prédictive depuis le dernier point réel, limitée à la plage
        // affichée, en pointillés violets pour la distinguer des valeurs mesurées.
        val prolongeeVisible = listOfNotNull(pts.lastOrNull()) +
            prolongee.filter { it.first >= plageTemps.first && it.first <= plageTemps.second }
        // Starts from the last real point, so the projection joins the measured curve; only
        // projected points within the range are added.
        if (prolongeeVisible.size > 1) {
            // The projection path joins the last real point and the visible projected points.
            val projPath = Path().apply {
                prolongeeVisible.forEachIndexed { i, p ->
                    if (i == 0) moveTo(px(p.first), py(p.second)) else lineTo(px(p.first), py(p.second))
                }
            }
            // One-pixel dashes with round caps and wide gaps render as dots.
            drawPath(
                projPath, VIOLET,
                style = Stroke(
                    width = 3.5.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 9.dp.toPx())),
                ),
            )
        }

        // Annotations des MAXIMA locaux : point + « N min » lisible + heure
        val ptsVisiblesPics = pointsBruts.filter { it.first >= plageTemps.first && it.first <= plageTemps.second }
        // Peaks come from the raw points in range, but each marker sits on the smoothed curve at
        // its nearest point in time.
        pics(ptsVisiblesPics).forEach { (tPic, valPic) ->
            val yLissee = pts.minByOrNull { abs(it.first - tPic) }?.second ?: valPic
            // Point coloré selon la durée, posé sur la courbe au plus près de l'instant du pic.
            drawCircle(Palette.attente(valPic, seuilRouge, seuilOrange), radius = 5.dp.toPx(), center = Offset(px(tPic), py(yLissee)))
            // Durée en corps 12 gras au-dessus du point, heure du pic juste en dessous.
            ecrire(m, "${Math.round(valPic)} min", Offset(px(tPic) - 16.dp.toPx(), py(yLissee) - 30.dp.toPx()), couleurLabel, taille = 12, gras = true)
            // Peak time under the minutes label.
            ecrire(m, heureDe(tPic), Offset(px(tPic) - 12.dp.toPx(), py(yLissee) - 16.dp.toPx()), couleurTexte, taille = 9)
        }

        // Point « maintenant » : dernier point réel, coloré selon sa valeur mesurée.
        if (avecPic) {
            // Current point, enlarged, shown only alongside the peak display.
            pts.lastOrNull()?.let { dernier ->
                drawCircle(Palette.attente(dernier.second, seuilRouge, seuilOrange), radius = 8.dp.toPx(), center = Offset(px(dernier.first), py(dernier.second)))
            }
        }

        // Axe du temps : repères positionnés SOUS l'axe. Pas d'une heure au-delà
        // de 3 h de plage, sinon 30 min.
        val stepMs = if (plageTemps.second - plageTemps.first > 1.08e7) 3_600_000.0 else 1_800_000.0
        // Ticks every hour when the range exceeds 1.08e7 ms (3 hours), otherwise every 30 minutes,
        // aligned on epoch multiples.
        var t = ceil(plageTemps.first / stepMs) * stepMs
        // One pass per tick from the first aligned tick to the range end.
        while (t <= plageTemps.second) {
            // Quand un pic est affiché, ses pastilles Début/Pic occupent l'axe :
            // les heures n'y sont tracées que sans pic.
            if (!avecPic || pic == null) {
                // Hour labels are skipped while the Début/Pic pills occupy the axis.
                ecrire(m, heureDe(t), Offset(px(t) - 14.dp.toPx(), py(0.0) + 6.dp.toPx()), couleurTexte, taille = 10)
            }
            // Steps to the next aligned tick.
            t += stepMs
        }
    }
}

/**
 * Draws a label at o with the given size and weight. Labels starting at or past the right or
 * bottom edge are skipped; negative coordinates are clamped to 0.
 */
fun DrawScope.ecrire(m: TextMeasurer, t: String, o: Offset, c: Color, taille: Int, gras: Boolean = false) {
    // Skips canvases under 20 px in either direction.
    if (size.width < 20f || size.height < 20f) return  // trop petit → skip
    if (o.x >= size.width - 2f || o.y >= size.height) return  // hors zone → skip
    // Text can still overflow the right or bottom edge; only the start point is checked.
    val safeX = maxOf(0f, o.x); val safeY = maxOf(0f, o.y)
    drawText(m, t, Offset(safeX, safeY),
        TextStyle(color = c, fontSize = taille.sp,
            fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal))
}
/**
 * Draws text in a rounded pill. With aDroite the pill's right edge is at o.x, otherwise its left
 * edge. Example: 80 px of text makes a 94 px pill from o.x − 94.
 */
internal fun DrawScope.pastille(m: TextMeasurer, t: String, o: Offset, aDroite: Boolean) {
    if (size.width < 20f || size.height < 20f) return  // trop petit → skip
    // Measured once, so the pill can be sized to the text.
    val r = m.measure(t, TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold))
    // 7 px of padding on each side, hence 14 in total.
    val x = if (aDroite) o.x - r.size.width - 14 else o.x
    drawRoundRect(
        color = Color(0xFF292954),
        topLeft = Offset(x, o.y),
        size = Size(r.size.width + 14f, r.size.height + 6f),
        cornerRadius = CornerRadius(14f))
    // Text offset by the 7 px side and 3 px top padding.
    drawText(r, color = Color(0xFFD4D4FF), topLeft = Offset(x + 7, o.y + 3))
}

/* ── COMPOSANTS UTILITAIRES ─────────────────────────────────────────────────── */
@Composable
fun Legende(couleur: Color, t: String) {
    // Small coloured dot followed by the label, for chart legends.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 8 dp circle in the series colour.
        Box(Modifier.size(8.dp).clip(CircleShape).background(couleur))
        Text(" $t", color = KP.gris, fontSize = 12.sp)
    }
}

/**
 * Lists orders newest first, one row each or grouped by minute (the choice is saved in
 * preferences); tapping a row opens a detail dialog. Rows come from list, or from the ngLog of
 * detail when list gives none.
 */
@Composable
fun Tableau(list: List<JSONObject>, detail: JSONObject?, couleur: (Double) -> Color) {
    // Numbers are normalised: a numeric 42.0 gives "42", a missing one "?".
    val numero: (JSONObject) -> String = { c ->
        val v = c.opt("num")
        if (v == null) "?" else if (v is Number) v.toLong().toString() else v.toString()
    }
    // Rows are (number, start ms, wait). Wait is set only when the order has an end "e"; orders
    // without a start "s" are skipped.
    var lignes = list.mapNotNull { c ->
        val d = c.dblOrNull("s") ?: return@mapNotNull null
        // A finished order with no "wait" also gets null and shows "en cours".
        Triple(numero(c), d, if (c.dblOrNull("e") != null) c.dblOrNull("wait") else null)
    }.sortedByDescending { it.second }
    // Repli : si la liste ne donne aucune commande, on déduit depuis le détail (ngLog)
    if (lignes.isEmpty()) {
        // Fallback from the log: entries without a parsable start are dropped.
        val log = objets(detail?.arr("ngLog"))
        lignes = log.mapNotNull { c ->
            val d = isoMs(c.str("startTime")) ?: return@mapNotNull null
            val num = c.opt("orderNumber")?.toString() ?: "?"
            val e = isoMs(c.str("endTime"))
            // Wait derived from the times. Example: an end 390 000 ms after the start gives 6.5
            // minutes.
            Triple(num, d, e?.let { (it - d) / 60000.0 })
        }.sortedByDescending { it.second }
    }

    // No rows from either source: shows a message and returns.
    if (lignes.isEmpty()) {
        Text("Aucune commande.", color = KP.gris, fontSize = 13.sp, modifier = Modifier.padding(vertical = 30.dp))
        return
    }

    // Commande sélectionnée, affichée dans la popup
    var selection by remember { mutableStateOf<Triple<String, Double, Double?>?>(null) }
    // Vue Chaque commande / Par minute — persistée
    var parMinute by remember { mutableStateOf(Api.prefs.getBoolean("tableauParMinute", false)) }
    // Set of expanded minute keys ("HH:mm"); it lives while Tableau stays in the composition.
    val minutesOuvertes = remember { mutableStateListOf<String>() }

    // One order row; in grouped view (fleche) the time comes first and the number second.
    @Composable
    fun ligne(l: Triple<String /*num*/, Double /*debut*/, Double? /*wait*/>, fleche: Boolean) {
        Row(modifier = Modifier.fillMaxWidth().clickable { selection = l }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (fleche) heureDe(l.second) else l.first, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
            Text(if (fleche) l.first else heureDe(l.second), fontSize = 16.sp, color = KP.texte, modifier = Modifier.weight(1f))
            // A null wait means unfinished, shown as "en cours".
            val wait = l.third
            if (wait != null) Text(minutesSecondes(wait), fontSize = 17.sp, fontWeight = FontWeight.Black, color = couleur(wait))
            else Text("en cours", fontSize = 13.sp, color = Palette.bleu)
        }
    }

    // Switching view writes the choice to preferences, so it is restored the next time.
    Segments(listOf("une" to "Chaque commande", "minute" to "Par minute"), if (parMinute) "minute" else "une", { k ->
        parMinute = (k == "minute")
        Api.prefs.edit().putBoolean("tableauParMinute", parMinute).apply()
    })
    // Gap between the switch and the column headers.
    Spacer(Modifier.height(10.dp))

    // En-tête
    Row(modifier = Modifier.padding(bottom = 8.dp)) {
        // Headers follow the selected view.
        Text(if (parMinute) "Heure" else "N°", color = KP.gris, fontSize = 12.sp, modifier = Modifier.width(70.dp))
        Text(if (parMinute) "Commandes" else "Heure", color = KP.gris, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(if (parMinute) "Attente max" else "Attente", color = KP.gris, fontSize = 12.sp)
    }

    // Count of all rows, pluralised above one.
    Text("${lignes.size} commande${if (lignes.size > 1) "s" else ""} aujourd'hui", color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))

    if (parMinute) {
        // Grouping keeps the newest-first order of the rows. Orders sharing the same HH:mm fall in
        // one group.
        val groupes = lignes.groupBy { heureDe(it.second) }
        for ((minute, lots) in groupes) {
            // Tapping the row adds or removes the minute from the expanded set.
            val ouvert = minute in minutesOuvertes
            Row(modifier = Modifier.fillMaxWidth().clickable { if (ouvert) minutesOuvertes.remove(minute) else minutesOuvertes.add(minute) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(minute, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
                Text("${lots.size} commande${if (lots.size > 1) "s" else ""}", fontSize = 15.sp, fontWeight = if (lots.size > 1) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (lots.size > 1) KP.texte else KP.gris, modifier = Modifier.weight(1f))
                // Worst finished wait in the minute; "en cours" when none has finished.
                val pire = lots.mapNotNull { it.third }.maxOrNull()
                if (pire != null) Text(minutesSecondes(pire), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = couleur(pire))
                else Text("en cours", fontSize = 13.sp, color = Palette.bleu)
                // Chevron reflects the open state.
                Icon(if (ouvert) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = if (ouvert) "Fermer" else "Ouvrir", tint = KP.gris, modifier = Modifier.size(18.dp))
            }
            // Expanded groups list their orders under the header.
            if (ouvert) for (l in lots) ligne(l, fleche = true)
            HorizontalDivider(color = KP.trait)
        }
    } else {
        // Flat view: every row followed by a divider.
        for (l in lignes) {
            ligne(l, fleche = false)
            HorizontalDivider(color = KP.trait)
        }
    }

    // Snapshot of the selection; the dialog is built from it.
    val sel = selection
    if (sel != null) {
        // Finds the source order again by number and a start within 1 s. When no entry of list
        // matches, cmdSel is null and only the row's own data is shown.
        val cmdSel = list.firstOrNull { numero(it) == sel.first && (it.dblOrNull("s") ?: 0.0).let { s -> abs(s - sel.second) < 1000 } }
        // Modes are matched in upper case; an unknown mode is shown as received.
        val modeLabel = mapOf("SIT_IN" to "Sur place", "TAKE_AWAY" to "À emporter", "DELIVERY" to "Livraison", "DRIVE" to "Drive")
        AlertDialog(onDismissRequest = { selection = null }, confirmButton = { TextButton(onClick = { selection = null }) { Text("OK") } },
            title = { Text("Commande #${sel.first}", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Infos de base (depuis la ligne)
                    Text("Arrivée en cuisine : " + heureDe(sel.second), fontSize = 14.sp)
                    // The ready time is shown only when the source order has an end.
                    val fin = cmdSel?.dblOrNull("e")
                    if (fin != null) Text("Prête : " + heureDe(fin), fontSize = 14.sp)
                    // Colour uses the same thresholds as the rows; unfinished shows blue.
                    Text("Attente : " + (sel.third?.let { minutesSecondes(it) + " min" } ?: "en cours"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = sel.third?.let { couleur(it) } ?: Palette.bleu)
                    // Mode line appears only when the order has one.
                    cmdSel?.str("mode")?.let { m -> Text("Mode : " + (modeLabel[m.uppercase()] ?: m), fontSize = 14.sp) }
                    // An empty client name is not shown.
                    cmdSel?.str("client")?.takeIf { it.isNotEmpty() }?.let { Text("Client : $it", fontSize = 14.sp) }
                    // Statut d'encaissement
                    cmdSel?.str("orderStatus")?.uppercase()?.takeIf { it.isNotEmpty() }?.let { st ->
                        val payee = (st == "PAID" || st == "CLOSED")
                        // PAID or CLOSED count as paid; any other non-empty status shows as to be
                        // collected.
                        Text("Paiement : " + if (payee) "Payée" else "À encaisser", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (payee) Palette.vert else Palette.orange)
                    }
                    // Separates the order information from its items.
                    HorizontalDivider(color = KP.trait)
                    // Articles de la commande ; si vides, on l'indique
                    val items = objets(cmdSel?.arr("items"))
                    if (items.isEmpty()) {
                        // Within 30 minutes of the start, by device clock, a spinner is shown;
                        // after that a not-available message.
                        if (System.currentTimeMillis() - sel.second < 30 * 60_000L) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                                Text("  Chargement des articles…", fontSize = 13.sp, color = KP.gris)
                            }
                        } else Text("Le détail des articles n'est pas disponible pour cette commande.",
                            fontSize = 13.sp, color = KP.gris)
                    }
                    // Each item is drawn at nesting level 0.
                    for (article in items) ArticleCommande(article, 0)
                }
            })
    }
}

// Une ligne d'article (avec ses modificateurs), récursive sur les sous-items
// Order item with its options, note and nested sub-items, indented by nesting level.
@Composable
private fun ArticleCommande(article: JSONObject, niveau: Int) {
    // Modifiers are listed under the item; entries with an empty name are skipped.
    val mods = objets(article.arr("modifiers"))
    Column(modifier = Modifier.fillMaxWidth()) {
        // A missing qty is shown as 1. Each nesting level indents by 16 dp.
        // The name is read from "name", then "n", then "nom", falling back to "?" when none is
        // present.
        val nom = s(article, "name") ?: s(article, "n") ?: s(article, "nom") ?: "?"
        // Quantity is read from "qty", then "q"; nested items get a bullet and a smaller font.
        Text(buildString { if (niveau > 0) append("• "); append("$nom x${article.opt("qty") ?: article.opt("q") ?: 1}") },
            fontWeight = FontWeight.Bold, fontSize = if (niveau > 0) 13.sp else 14.sp,
            modifier = Modifier.padding(start = (niveau * 16).dp))
        // Each modifier one level deeper than the item.
        for (m in mods) {
            val n = m.str("name")
            if (!n.isNullOrEmpty()) Text("↳ $n", color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(start = ((niveau + 1) * 16).dp))
        }
        // Option texts have " :: " replaced by " : " for display.
        for (opt in textes(a(article, "opts"))) {
            val ligne = "· " + opt.replace(" :: ", " : ")
            Text(ligne, color = KP.gris, fontSize = 13.sp, modifier = Modifier.padding(start = ((niveau + 1) * 16).dp))
        }
        // The note is drawn in orange without indentation.
        val note = s(article, "note")
        if (!note.isNullOrEmpty()) {
            Text("Note : $note", color = Palette.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Recursion depth follows the nesting of "items" (or "sub") in the data.
        for (sub in objets(article.arr("items")) + objets(a(article, "sub"))) ArticleCommande(sub, niveau + 1)
    }
}

/**
 * Accessors that take the holders themselves rather than delegated vars.
 */
private fun tableauTriple(state: MutableState<Triple<String, Double, Double?>>): Triple<String, Double, Double?> = state.value

private fun tableauBool(state: MutableState<Boolean>): Boolean = state.value

private fun setTableauTriple(state: MutableState<Triple<String, Double, Double?>>, triple: Triple<String, Double, Double?>) { state.value = triple }

private fun setTableauBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// One order row: number, entry time, preparation time (or "en cours"); tapping selects the order.
@Composable
private fun tableauLigne(tripleState: MutableState<Triple<String, Double, Double?>>, couleur: (Double) -> Color, triple: Triple<String, Double, Double?>, modal: Boolean) {
    val (num, entree, prep) = triple
    Row(
        Modifier.fillMaxWidth().clickable { setTableauTriple(tripleState, triple) }.padding(start = if (modal) 16.dp else 0.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Numbers longer than 5 characters keep their last 4. Example: "1234567" shows "#4567".
        Text("#" + (if (num.length > 5) num.takeLast(4) else num), Modifier.width(70.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(heureDe(entree), Modifier.weight(1f), color = KP.gris, fontSize = 15.sp)
        // Prep time coloured by the caller's thresholds; null shows "en cours".
        if (prep != null) Text(minutesSecondes(prep), color = couleur(prep), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        else Text("en cours", color = Palette.bleu, fontSize = 13.sp)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KP.gris)
    }
}

/**
 * Setters that write through a holder passed in.
 */
private fun setObjectState(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun setObjectList2(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun setObjectList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setDoubleState(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setStringState(state: MutableState<String?>, value: String?) { state.value = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setDoubleState2(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setDoubleState3(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setStringState2(state: MutableState<String?>, value: String?) { state.value = value }

private fun setDoubleState4(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setDoubleState5(state: MutableDoubleState, value: Double) { state.doubleValue = value }

// Geometry helpers for the charts

private fun xPosition(left: Float, count: Int, w: Float, index: Int): Float = left + index.toFloat() / (count - 1) * w

/**
 * Pixel y with 0 at h and maxY at 0. Example: h 200, maxY 20, 5 minutes gives 150.
 */
private fun yPosition(h: Float, maxY: Double, minutes: Double): Float = h - (minutes / maxY).toFloat() * h

/**
 * Same mapping shifted down by pad.
 */
private fun courbeServiceY(pad: Float, h: Float, maxY: Double, minutes: Double): Float = pad + h - (minutes / maxY).toFloat() * h

internal fun readJson(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readJsonListA(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

internal fun readJsonListB(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

internal fun readDoubleA(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleB(state: MutableDoubleState): Double = state.doubleValue

private fun readStringA(state: MutableState<String>): String = state.value

internal fun readStringB(state: MutableState<String>): String = state.value

internal fun readStringList(state: MutableState<List<String>>): List<String> = state.value

internal fun readDoubleC(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleD(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleE(state: MutableDoubleState): Double = state.doubleValue

private fun readIntValue(state: MutableIntState): Int = state.intValue

internal fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag through its holder.
 */
private fun setBooleanState(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun setIntValue(state: MutableIntState, value: Int) { state.intValue = value }

// Au retour sur l'écran, si la dernière mise à jour date de plus de 15 s, on signale et on relance
private fun attenteEffect(
    owner: LifecycleOwner,
    resumedAt: MutableDoubleState,
    showWarning: MutableState<Boolean>,
    retryCount: MutableIntState,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Fires only on resume, only after a first timestamp exists, and only when it is more than 15
    // s old.
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME && readDoubleD(resumedAt) > 0.0 &&
            System.currentTimeMillis() - readDoubleD(resumedAt) > 15_000) {
            // Raises the warning flag, then bumps the counter through its holder.
            setBooleanState(showWarning, true)
            setIntValue(retryCount, readIntValue(retryCount) + 1)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Returns the dispose result, so a caller's DisposableEffect can return this function's value
    // directly.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Reads both holders at call time and passes their values to Palette.attente after the minutes, in
 * the same order as the calls in CourbeServiceDegrade.
 */
internal fun couleurPour(epochLabelsMs: MutableDoubleState, epochValuesMs: MutableDoubleState, minutesEcoulees: Double): Color =
    Palette.attente(minutesEcoulees, readDoubleA(epochLabelsMs), readDoubleB(epochValuesMs))

// Lissage pondéré centré (fenêtre ±2 pas de 30 s) par segment continu (coupé en cas de trou > 1,5 min)
internal fun lisser(pts: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    // Empty input gives an empty list.
    if (pts.isEmpty()) return emptyList()
    val intervalleMs = 30_000.0
    // Découpage en segments aux trous de plus de 90 s
    val segments = mutableListOf(mutableListOf(pts[0]))
    // A gap over 90 s starts a new segment, so the smoothing never bridges a pause.
    for (k in 1 until pts.size) {
        if (pts[k].first - pts[k - 1].first > 3 * intervalleMs) segments.add(mutableListOf()) // nouveau segment → pas de lissage à travers le trou
        segments.last().add(pts[k])
    }
    val out = ArrayList<Pair<Double, Double>>()
    for (seg in segments) {
        if (seg.isEmpty()) continue
        // The grid is aligned on whole 30 s steps. Example: a first point 12 s past a step starts
        // at that step.
        val debut = floor(seg[0].first / intervalleMs) * intervalleMs
        // Number of 30 s steps the segment spans; the array has one more slot.
        val buckets = ((seg.last().first - debut) / intervalleMs).toInt()
        val q = Array<Double?>(buckets + 1) { null }
        for ((t, v) in seg) {
            // Slot index, clamped to the last slot.
            val i = min(buckets, ((t - debut) / intervalleMs).toInt())
            // Chaque pas garde la valeur maximale qu'il contient
            q[i] = max(q[i] ?: v, v)
        }
        // Empty slots copy the previous slot's value, holding the last level across short holes.
        for (i in q.indices) if (q[i] == null) q[i] = if (i > 0) q[i - 1] else 0.0
        // Weights 1,2,3,2,1 over ±2 slots, cut off at the segment ends. Example: [2,4,6,4,2] at
        // the middle gives 38/9 ≈ 4.2, which the max raises back to 6.
        for (i in q.indices) {
            var num = 0.0; var den = 0.0
            for (o in -2..2) {
                val j = i + o
                if (j in q.indices) { val w = 3 - kotlin.math.abs(o); num += q[j]!! * w; den += w }
            }
            // Le lissage ne descend jamais sous la valeur du pas
            out.add((debut + i * intervalleMs) to max(num / den, q[i]!!))
        }
    }
    return out
}

// Un pic = maximum local d'au moins 2. On garde les plus hauts d'abord ;
// pics distants de moins de 15 min = un seul ; au plus 3 pics.
internal fun pics(pts: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    // Needs at least 3 points, since the ends cannot be compared on both sides.
    if (pts.size <= 2) return emptyList()
    // A candidate is ≥ 2 minutes, ≥ the previous point and strictly > the next, so a plateau
    // counts at its last point.
    val candidats = (1 until pts.size - 1).filter { i ->
        pts[i].second >= 2.0 && pts[i].second >= pts[i - 1].second && pts[i].second > pts[i + 1].second
    }.map { pts[it] }.sortedByDescending { it.second }
    // Peaks are kept highest first.
    val gardes = ArrayList<Pair<Double, Double>>()
    for ((t, v) in candidats) {
        // A candidate within 15 minutes of a kept peak is dropped. Example: peaks of 9 at 12:00
        // and 8 at 12:10 keep only the 9.
        if (gardes.none { kotlin.math.abs(it.first - t) < 15 * 60_000 }) gardes.add(t to v)
        if (gardes.size == 3) break
    }
    // Result is ordered by height, not time.
    return gardes
}

// Summary line for the orders in progress, with a step chart of their count over the time range.
@Composable
internal fun EnCours(orders: List<JSONObject>, range: Pair<Double, Double>, now: Double) {
    // One sample per minute from the range start up to now or the range end, whichever comes
    // first.
    val pts = mutableListOf<Pair<Double, Int>>()
    var t = range.first; val end = minOf(now, range.second)
    while (t <= end) {
        pts.add(t to orders.count { o ->
            val s = o.d("s") ?: return@count false
            val e = o.d("e")
            // An order counts at t if it started at or before t, has not ended by t and is not
            // flagged dr.
            s <= t && (e == null || e > t) && o.b("dr") != true
        }); t += 60_000.0
    }
    // Latest count; 0 when there are no samples.
    val cur = pts.lastOrNull()?.second ?: 0
    // Count ten samples earlier, used for the trend
    val prev = pts.dropLast(10).lastOrNull()?.second ?: cur
    val tend = if (cur > prev) "↗ en hausse" else if (cur < prev) "↘ en baisse" else "→ stable"
    val line = "${cur} en cours · $tend"
    // Only a rising count is highlighted.
    val col = if (cur > prev) Palette.orange else KP.gris
    val maxV = pts.maxOfOrNull { it.second } ?: 0
    // Scale top is at least 4, and one above the highest count.
    val ceil = maxOf(4, maxV + 1)
    val track = KP.trait
    Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("Commandes en cours", color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(line, color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Strip chart of the per-minute counts, with a baseline.
        Canvas(Modifier.fillMaxWidth().height(90.dp).padding(top = 6.dp)) {
            val padL = 30.dp.toPx(); val w = size.width - padL
            // Baseline drawn even when there is nothing to plot.
            drawLine(track, Offset(padL, size.height), Offset(size.width, size.height), 1f)
            if (pts.size > 1) {
                // Same time mapping as the main chart, offset by the left margin.
                fun x(tt: Double) = padL + (((tt - range.first) / (range.second - range.first)).toFloat()) * w
                fun y(n: Int) = size.height - (n.toFloat() / ceil) * size.height
                val path = Path(); path.moveTo(x(pts[0].first), y(pts[0].second))
                // Step shape: each segment goes across at the previous count, then up or down to
                // the new one.
                for (i in 1..<pts.size) { path.lineTo(x(pts[i].first), y(pts[i-1].second)); path.lineTo(x(pts[i].first), y(pts[i].second)) }
                // The fill closes the steps down to the baseline.
                val fill = Path(); fill.addPath(path); fill.lineTo(x(pts.last().first), size.height); fill.lineTo(x(pts[0].first), size.height); fill.close()
                drawPath(fill, color = Palette.bleu.copy(alpha = 0.25f))
                drawPath(path, color = Palette.bleu, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}

// Comparison section of the waiting screen: the recent services listed as chips, the bucket
// curves drawn on a canvas, and the colour legend.
@Composable
internal fun Comparaison(
    cetteAttenteJson: JSONObject?,
    historyJson: List<JSONObject>,
    selected: List<String>,
    objectifMin: Double,
    onToggle: (String) -> Unit,
) {
    // Without a window period, the device clock chooses: before 17:00 "midi", otherwise "soir".
    val windowJson = cetteAttenteJson?.o("window")
    val period = windowJson?.s("period") ?: (if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17) "midi" else "soir")
    // Date of the current window start, formatted on the device zone, so that day's service is
    // left out of the comparison.
    val excludeToday = isoMs(windowJson?.s("start"))?.let { ms ->
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(ms.toLong()))
    }
    // Same period only; "yyyy-MM-dd" dates sort chronologically as text.
    val precedent = historyJson.filter { it.s("period") == period && it.s("date") != excludeToday }
        .sortedBy { it.optString("date") }

    // No past services: shows a message and returns.
    if (precedent.isEmpty()) {
        Text("Pas encore assez de services passés.", color = KP.gris, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 40.dp))
        return
    }

    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The 14 most recent services, newest first.
        for (hj in precedent.takeLast(14).reversed()) {
            // A chip is highlighted when its key is selected; tapping passes the key to onToggle.
            val on = selected.contains(hj.optString("key"))
            Text(libelleJour(hj.optString("date")), color = if (on) KP.texte else KP.gris,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(CircleShape).background(if (on) KP.actifFond else KP.fond)
                    .clickable { onToggle(hj.optString("key")) }
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }

    // Three colours, reused in turn.
    val covers = listOf(Palette.bleu, Palette.orange, Palette.vert)
    // Chosen services stay in date order, and colours follow their position in this list.
    val chosen = precedent.filter { selected.contains(it.optString("key")) }
    if (chosen.isEmpty()) {
        Text("Touche jusqu'à 3 jours pour comparer leurs courbes.", color = KP.gris, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 30.dp))
        return
    }

    // One list per service; a missing array gives an empty list, and non-numeric entries become
    // NaN.
    val series = chosen.map { hj -> hj.a("buckets").let { a -> (0 until (a?.length() ?: 0)).map { a!!.optDouble(it) } } }
    // Width of the longest series, at least 2 so the x spacing never divides by zero.
    val span = series.maxOf { it.size }.coerceAtLeast(2)
    // Example: highest 12, objectif 7 gives 15 (next multiple of 5), never below 10.
    val plafond = maxOf(series.flatten().maxOrNull() ?: 0.0, objectifMin + 1).let { m -> max(10.0, ceil(m / 5.0) * 5.0) }.toDouble()
    // Starting time in minutes for the labels; 660 formats as "11:00" and 1050 as "17:30".
    val h0 = if (period == "midi") 660 else 1050
    val measurer = rememberTextMeasurer()
    val tick = KP.gris; val grid = KP.trait
    Canvas(Modifier.fillMaxWidth().height(210.dp).padding(top = 10.dp)) {
        // Margins are in pixels.
        val padL = 30f; val padR = 8f; val padT = 10f; val padB = 24f
        val w = size.width - padL - padR; val h = size.height - padT - padB
        val maxY = plafond
        // Evenly spaced indices from the left margin to the right edge of the plot.
        fun xAt(i: Int) = padL + w * i / (span - 1).coerceAtLeast(1)
        fun yAt(v: Double) = (padT + h - h * (v / maxY)).toFloat()
        // Four intervals by integer division. Example: 10 gives a step of 2 and ticks
        // 0,2,4,6,8,10; 15 gives 3.
        for (k in 0..maxY.toInt() step maxY.toInt() / 4) {
            val y = yAt(k.toDouble())
            drawLine(grid, Offset(padL, y), Offset(padL + w, y), 1f)
            drawText(measurer, "${k}′", style = TextStyle(color = tick, fontSize = 9.sp), topLeft = Offset(2f, y - 6f))
        }
        // repère de l'objectif
        val yObj = yAt(objectifMin)
        // Dashed objective line across the plot.
        drawLine(tick, Offset(padL, yObj), Offset(padL + w, yObj), 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))
        series.forEachIndexed { ci, attente ->
            val col = covers[ci % covers.size]
            // Marks only the last point of each run of values (next value NaN or past the end),
            // with a faint vertical band and a dot.
            for (i in 0 until span) {
                val v0 = series[ci].getOrElse(i) { Double.NaN }
                if (v0.isNaN()) continue; if (i + 1 < span && !series[ci].getOrElse(i + 1) { Double.NaN }.isNaN()) continue
                val x = xAt(i)
                drawLine(col.copy(alpha = 0.28f), Offset(x, padT), Offset(x, padT + h), 4.5f)
                drawCircle(col, 2.8f, Offset(x, yAt(v0)))
            }
            // Segments only between two consecutive numeric values, so NaN leaves a gap.
            for (i in 0 until span - 1) {
                val v0 = series[ci].getOrElse(i) { Double.NaN }; val v1 = series[ci].getOrElse(i + 1) { Double.NaN }
                if (v0.isNaN() || v1.isNaN()) continue
                drawLine(col, Offset(xAt(i), yAt(v0)), Offset(xAt(i + 1), yAt(v1)), 3.5f, StrokeCap.Round)
            }
        }
        for (k in 0 until 4) {
            // k/4 is 0 for k 0–3, so hh = h0 + 15k. With h0 660 the labels read 11:00, 11:15,
            // 11:30 and 11:45.
            val hh = h0 + (k / 4) * 60 + (k % 4) * 15
            val tt = "%d:%02d".format(hh / 60, hh % 60)
            val tl = measurer.measure(tt, TextStyle(color = tick, fontSize = 9.sp))
            // Labels sit at 0, ¼, ½ and ¾ of the width, centred and kept within the plot.
            val x = padL + w * (k / 4.0f)
            drawText(measurer, tt, style = TextStyle(color = tick, fontSize = 9.sp), topLeft = Offset((x - tl.size.width / 2f).coerceIn(padL, padL + w - tl.size.width), padT + h + 6f))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Legend in the same order and colours as the curves.
        chosen.forEachIndexed { i, hj -> Legende(covers[i % 3], libelleJour(hj.optString("date"))) }
    }
}

// Trace la grille, la ligne de moyenne globale, les courbes par jour et les heures du graphique de comparaison.
private fun DrawScope.dessinerComparaison(
    maxValue: Double,
    grid: Color,
    measurer: TextMeasurer,
    gray: Color,
    moyenneGlobale: Double,
    courbesJours: List<List<Double>>,
    nombrePoints: Int,
    premiereHeureMinute: Int,
    lisible: List<Color>,
) {
    // Left and bottom margins; droite is then used as the plot width and haut as its height.
    val gauche = 26.dp.toPx()
    val bas = 22.dp.toPx()
    val droite = size.width - gauche
    val haut = size.height - bas

    var v = 0.0

    // Grid every 5 minutes up to maxValue, with labels through ecrire.
    while (v <= maxValue) {
        drawLine(
            color = grid,
            start = Offset(gauche, yPosition(haut, maxValue, v)),
            end = Offset(size.width, yPosition(haut, maxValue, v)),
            strokeWidth = 1f,
        )
        ecrire(measurer, "${v.toInt()}", Offset(2f, yPosition(haut, maxValue, v) - 8.dp.toPx()), gray, 10)
        v += 5.0
    }

    // Dashed line at the overall mean.
    drawLine(
        color = Palette.rouge.copy(alpha = 0.70f),
        start = Offset(gauche, yPosition(haut, maxValue, moyenneGlobale)),
        end = Offset(size.width, yPosition(haut, maxValue, moyenneGlobale)),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)),
    )

    // Une courbe par jour, les couleurs tournent sur les trois premieres de la liste.
    courbesJours.forEachIndexed { indexJour, jour ->
        if (jour.size > 1) {
            // Points are spaced by index over nombrePoints, so a shorter day ends before the right
            // edge.
            val chemin = Path()
            jour.forEachIndexed { indexPoint, attente ->
                if (indexPoint == 0) {
                    chemin.moveTo(xPosition(gauche, nombrePoints, droite, indexPoint), yPosition(haut, maxValue, attente))
                } else {
                    chemin.lineTo(xPosition(gauche, nombrePoints, droite, indexPoint), yPosition(haut, maxValue, attente))
                }
            }
            // Colours cycle over the first three of lisible.
            drawPath(
                path = chemin,
                color = lisible[indexJour % 3],
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    }

    // Graduation des heures, une toutes les 60 minutes.
    for (minute in 0 until nombrePoints step 60) {
        // Label hour is (premiereHeureMinute + minute) / 60. Example: 690 + 60 gives "12 h".
        ecrire(
            measurer,
            "${(premiereHeureMinute + minute) / 60} h",
            Offset(xPosition(gauche, nombrePoints, droite, minute) - 8.dp.toPx(), haut + 4.dp.toPx()),
            gray,
            10,
        )
    }
}

/**
 * Reformats a yyyy-MM-dd day as a French short weekday, day and month, first letter capitalised;
 * an unparseable string is returned unchanged.
 */
internal fun libelleJour(iso: String): String = try {
    val source = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
    // The parse error lands in the catch, which falls back to the raw text.
    SimpleDateFormat("EEE d MMM", Locale.FRANCE).format(source).replaceFirstChar { it.uppercase() }
} catch (e: Exception) { iso }
