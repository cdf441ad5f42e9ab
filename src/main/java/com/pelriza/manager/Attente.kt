package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

private val HEURE = SimpleDateFormat("HH:mm", Locale.FRANCE)
private val VIOLET = Color(0xFFA1A1FF)

/** Heure locale d'un instant (ms epoch). */
fun heureDe(ms: Double): String = HEURE.format(Date(ms.toLong()))


/** Les instants ISO du serveur (`+02:00`) → epoch ms. Couvre les variantes avec/sans millisecondes. */
fun isoMs(s: String?): Double? {
    if (s == null) return null
    for (f in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")) {
        try {
            // On essaie la variante avec millisecondes d'abord, puis sans.
            return SimpleDateFormat(f, java.util.Locale.US).parse(s)!!.time.toDouble()
        } catch (_: Exception) {}
    }
    // Null when neither pattern parses, which callers treat as a missing time.
    return null
}

fun minutesSecondes(min: Double): String {
    // Rounded to whole seconds: 7.5 min → 450 s → "7:30".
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
    var d by remember { mutableStateOf<JSONObject?>(null) }
    var commandes by remember { mutableStateOf<List<JSONObject>>(emptyList()) } // flux des commandes fusionné
    var courbes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var objectif by remember { mutableDoubleStateOf(7.0) }
    var orange by remember { mutableDoubleStateOf(5.0) }
    var erreur by remember { mutableStateOf<String?>(null) }

    var mode by remember { mutableStateOf("direct") } // direct | service
    var choisis by remember { mutableStateOf<List<String>>(emptyList()) }
    /** L'horloge de l'écran, rafraîchie chaque seconde. */
    var maintenantMs by remember { mutableDoubleStateOf(System.currentTimeMillis().toDouble()) }
    var luA by remember { mutableDoubleStateOf(0.0) } // dernier relevé réussi du serveur (ms)

    /** Heure du serveur − heure de l'appareil (ms). */
    var decalage by remember { mutableDoubleStateOf(0.0) }
    var nbOrders by remember { mutableIntStateOf(0) } // incrémenté pour relancer le chargement
    var miseAJour by remember { mutableStateOf(false) }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Au retour au premier plan, relance le chargement s'il a déjà abouti une fois.
        val observateur = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && luA > 0.0) {
                miseAJour = true
                nbOrders++
            }
        }
        owner.lifecycle.addObserver(observateur)
        onDispose { owner.lifecycle.removeObserver(observateur) }
    }

    /** Réglages du restaurant, puis relevé en boucle : état du serveur, flux des commandes,
     *  courbes (au plus toutes les 10 min). */
    LaunchedEffect(url, nbOrders) {
        try {
            val valeurs = Api.obj("api/manager/restaurants/$restoId/reglages").o("valeurs")
            valeurs?.d("objectifMin")?.let { objectif = it }
            valeurs?.d("orangeMin")?.let { orange = it }
        } catch (_: Exception) {}
        var derniereCourbes = 0L
        while (true) {
            try {
                // On timeout or error d keeps its last value, so the screen keeps showing stale
                // data.
                d = withTimeout(8000L) { Api.obj(url) }
                erreur = null
                luA = System.currentTimeMillis().toDouble()
                miseAJour = false
                // Server time minus device time, used for both the log age and the clock shown on
                // screen.
                d?.d("serverTime")?.let { decalage = it - System.currentTimeMillis() }
                // Thresholds sent with each fetch override the ones read from the settings.
                d?.o("seuils")?.let { seuils ->
                    seuils.d("objectif")?.let { objectif = it }
                    seuils.d("orange")?.let { orange = it }
                }
            } catch (_: Exception) {
                erreur = "Impossible de joindre le serveur."
            }

            // Flux depuis le début du service (au plus tard 5 h du matin), relevé par tranches de 6 h.
            val fenetre = d?.o("ng")?.o("window")
            // Going back 5 h before taking the date ties the night to the previous service. At
            // 03:00 on the 12th this gives 05:00 on the 11th; at 09:00 it gives 05:00 on the 12th.
            val debutJournee = LocalDateTime.now().minusHours(5L).toLocalDate().atTime(5, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().toDouble()
            // The server's window start can only move the start earlier, never later.
            val debut = minOf(debutJournee, isoMs(fenetre?.s("start")) ?: debutJournee)
            // Ending 10 min in the future catches orders stamped slightly ahead of the device
            // clock.
            val fin = System.currentTimeMillis() + 600_000.0
            try {
                val liste = mutableListOf<JSONObject>()
                var de = debut.toLong()
                while (de < fin.toLong()) {
                    // Slices of 21 600 000 ms (6 h) each; the last one is cut at fin.
                    val jusqua = minOf(fin.toLong(), de + 21_600_000L)
                    val texte = withTimeout(8000L) { Api.tabletteLire(url, "orders.json?from=$de&to=$jusqua") }
                    for (c in JSONObject(texte).a("orders").objets()) {
                        // Même numéro à moins d'une minute d'écart = même commande.
                        if (liste.none {
                                it.optString("num") == c.optString("num") &&
                                    Math.abs(it.optDouble("s", 0.0) - c.optDouble("s", 0.0)) < 60_000.0
                            }) liste.add(c)
                    }
                    de = jusqua
                }
                // Any failed slice throws before this line, so the previous list stays whole
                // rather than half-replaced.
                commandes = liste.sortedBy { it.optDouble("s", 0.0) }
            } catch (_: Exception) {}

            // derniereCourbes starts at 0, so curves load on the first pass; a failure leaves it
            // unchanged and retries on the next cycle.
            if (System.currentTimeMillis() - derniereCourbes > 600_000L) {
                try {
                    courbes = JSONObject(Api.tabletteLire(url, "curves.json")).a("curves").objets()
                    derniereCourbes = System.currentTimeMillis()
                } catch (_: Exception) {}
            }

            val enRush = d?.o("ng")?.b("inRush") == true
            // Polls every 3 s during a rush, otherwise every 10 s.
            delay(if (enRush) 3000L else 10000L)
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            maintenantMs = System.currentTimeMillis().toDouble()
            delay(1000L)
        }
    }

    val ng = d?.o("ng")
    val enService = ng?.b("inRush") == true
    // Le mode suit le coup de feu : « direct » pendant, « service » en dehors.
    LaunchedEffect(enService) {
        // Runs only when enService changes, so a tab picked by hand stays until the next switch.
        if (!enService && mode == "direct") {
            mode = "service"
        } else if (enService && mode == "service") {
            mode = "direct"
        }
    }

    // Attente du premier client en cours : recalée sur le journal si cohérente, sinon
    // extrapolée (au plus 8 s) depuis le dernier relevé.
    var direct = ng?.d("firstOrderWaitMin") ?: 0.0
    if (enService) {
        val enCours = ng?.i("ordersInProgress") ?: 0
        if (enCours > 0 && direct > 0.0) {
            // Age is in seconds; luA is 0 before the first success, so the age is huge and only
            // the capped extrapolation can apply.
            val age = (maintenantMs - luA) / 1000
            val premier = d?.a("ngLog").objets()
                .filter { it.s("endTime") == null && it.b("drinksOnly") != true }
                .mapNotNull { isoMs(it.s("startTime")) }
                .minOrNull()
            // Minutes since the earliest open non-drinks order, measured on the server's clock by
            // adding decalage.
            val vecu = if (premier != null) (maintenantMs + decalage - premier) / 60000 else null
            // The log value replaces the estimate only if the last fetch is at most 15 s old and
            // the log agrees with the estimate to within 0.6 min (36 s). Example: direct 6.0, age
            // 6 s gives an estimate of 6.1; a log value of 6.4 is accepted, but 6.8 is not.
            if (age <= 15.0 && vecu != null && Math.abs(vecu - (direct + minOf(age, 8.0) / 60)) < 0.6) {
                direct = vecu
            } else {
                // Negative ages count as 0, and the extra time stops at 8 s. At age 20 s this adds
                // 8/60 min, so the display freezes rather than drifting while the server is
                // unreachable.
                direct += minOf(maxOf(age, 0.0), 8.0) / 60
            }
        }
    }

    val resume = ng?.o("rushSummary")
    // The summary's maxMin wins; otherwise the longest wait among orders not flagged as drinks.
    val plusLongue = resume?.d("maxMin") ?: commandes
        .filter { it.b("boissons") != true && it.b("dr") != true }
        .mapNotNull { it.d("wait") }
        .maxOrNull()

    fun couleurPour(min: Double): Color = when {
        min < orange -> Color.Green
        min < objectif -> Color.Yellow
        else -> Color.Red
    }

    // Grey outside a rush when there is no summary to colour by.
    val couleur = if (!enService && resume == null) KP.gris
    else couleurPour(if (enService) direct else resume?.d("avgMin") ?: 0.0)

    // Prévision « habituelle » : une valeur par pas de stepSec depuis start.
    val prevision = ng?.o("forecast")
    val debutPrev = isoMs(prevision?.s("start"))
    val pas = prevision?.d("stepSec")
    val valeurs = prevision?.a("values")
    val habituel = if (debutPrev != null && pas != null && valeurs != null) {
        (0 until valeurs.length()).map { k -> (debutPrev + k * pas * 1000) to valeurs.optDouble(k) }
    } else {
        emptyList()
    }
    val debutPrevMaintenant = isoMs(prevision?.s("start"))
    val pasPrev = prevision?.d("stepSec") ?: 0.0
    val habituelMaintenant = if (debutPrevMaintenant != null && pasPrev > 0.0) {
        // Index of the forecast step covering now; beyond the last value getOrNull gives null and
        // nothing is shown. pasPrev > 0 avoids dividing by zero.
        habituel.getOrNull(((maintenantMs - debutPrevMaintenant) / (pasPrev * 1000)).toInt())?.second
    } else {
        null
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val largeur = maxWidth
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error text shows only while nothing has ever loaded.
            if (erreur != null && d == null) {
                Text(erreur!!, color = KP.gris, modifier = Modifier.padding(top = 40.dp))
            }
            // A missing caisseReliee counts as linked.
            val caisseNonReliee = ng != null && !ng.optBoolean("caisseReliee", true)

            val gauche: @Composable ColumnScope.() -> Unit = {
                urgence?.invoke()
                if (caisseNonReliee) {
                    ouvrirCaisse?.let { TextButton(onClick = it) { Text("Caisse") } }
                } else {
                    val attente = if (enService) direct else resume?.d("avgMin")
                    Text(if (attente != null) minutesSecondes(attente) else "–", color = couleur)
                    plusLongue?.let { Text(minutesSecondes(it), color = couleurPour(it)) }
                    habituelMaintenant?.let { Text(minutesSecondes(it), color = VIOLET) }
                    if (d != null) Text("${heureDe(luA)} · ${heureDe(maintenantMs + decalage)}", color = KP.gris)
                    if (enService) ng?.i("ordersInProgress")?.let { Text("$it", color = KP.gris) }
                }
                if (!tablette) {
                    menage?.invoke()
                    ouvrirAvis?.let { TextButton(onClick = it) { Text("Avis") } }
                }
            }

            val droite: @Composable ColumnScope.() -> Unit = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (m in listOf("direct", "service")) {
                        TextButton(onClick = { mode = m }) { Text(m, color = if (mode == m) VIOLET else KP.gris) }
                    }
                }
                if (miseAJour || d == null) Text("…", color = KP.gris)
                if (mode == "service" || !enService) {
                    habituel.lastOrNull()?.let { (t, v) -> Text("${heureDe(t)} · ${minutesSecondes(v)}", color = VIOLET) }
                    if (courbes.isNotEmpty()) Text("${courbes.size}", color = KP.gris)
                }
                ng?.i("ordersInProgress")?.let { Text("$it", color = KP.gris) }
                for (c in commandes) {
                    val num = c.optString("num")
                    // Orders without wait are aged live from s.
                    val attente = c.d("wait") ?: ((maintenantMs - c.optDouble("s", 0.0)) / 60_000)
                    Text(
                        "$num · ${heureDe(c.optDouble("s", 0.0))} · ${minutesSecondes(attente)}",
                        color = if (num in choisis) VIOLET else couleurPour(attente),
                        modifier = Modifier.clickable {
                            choisis = if (num in choisis) choisis - num else choisis + num
                        },
                    )
                }
            }

            // At 840 dp and wider, a fixed 420 dp left column sits beside either rappel or the
            // right column.
            if (largeur >= 840.dp) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        gauche()
                    }
                    if (rappel != null) {
                        Box(Modifier.weight(1f)) { rappel() }
                    } else {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            droite()
                        }
                    }
                }
            } else {
                rappel?.invoke()
                gauche()
                // On narrow screens the right column is hidden when the till is not linked or a
                // rappel is shown.
                if (!caisseNonReliee && rappel == null) {
                    droite()
                }
            }
        }
    }
}
