package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

private val FRL: Locale = Locale.FRANCE

internal val NOMS_JOURS = listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim")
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

internal fun fmt(d: LocalDate, motif: String) = d.format(DateTimeFormatter.ofPattern(motif, FRL))
fun jourLongStat(d: LocalDate) = fmt(d, "EEEE d MMMM").replaceFirstChar { it.uppercase() }
fun court(d: LocalDate) = fmt(d, "d MMM")
// Jour de service : jusqu'à 05 h, on compte encore la veille.
fun jourServiceStat(): LocalDate = LocalDateTime.now().minusHours(5).toLocalDate()
fun titreMois(d: LocalDate) = fmt(d, "LLLL yyyy").replaceFirstChar { it.uppercase() }

private val JOURS_SEMAINE = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

// ── Agrégation ─────────────────────────────────────────────────────────────
fun somme(l: List<Journee>): ServiceStat {
    val a = ServiceStat()
    l.forEach { j ->
        val t = j.total
        a.ajouter(t)
        // Days with no orders are still added to the totals, but they count neither as worked days
        // nor as days with revenue.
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

internal fun valeur(a: ServiceStat, m: Metrique): Double? = when (m) {
    Metrique.ca -> a.caCentimes?.let { it / 100.0 }   // null si aucun CA saisi
    Metrique.commandes -> a.commandes.toDouble()
    Metrique.attente -> a.attente
    Metrique.ms -> null
}

internal fun texte(v: Double, m: Metrique) = when (m) {
    Metrique.ca -> euros(Math.round(v * 100).toInt())
    Metrique.commandes -> Math.round(v).toString()
    Metrique.attente -> minutesSecondes(v) + " min"
    Metrique.ms -> texteMasse(v)
}

internal fun pctMS(l: List<JSONObject>): Double? {
    val ca = l.sumOf { it.optInt("ca") }
    val cout = l.sumOf { it.optInt("cout") }
    // Cost as a percent of revenue. A ca of 2000 and a cout of 600 give 30.0. Missing keys count
    // as 0.
    return if (ca > 0) cout * 100.0 / ca else null
}

internal fun panier(v: Double) = String.format(FRL, "%.2f €", v)

// ── Briques ────────────────────────────────────────────────────────────────

/** Delta en pourcentage : vert si l'évolution va dans le bon sens, rouge sinon, gris si nulle. */
@Composable
fun Delta(actuel: Double?, avant: Double?, haut: Boolean = false) {
    // Nothing is drawn when either value is missing or avant is zero, since the ratio would divide
    // by zero.
    if (actuel == null || avant == null || avant == 0.0) return
    // Worked example: actuel 120 and avant 100 give p = 20. Because the value is rounded first, a
    // change under 0.5 % shows as a grey "=".
    val p = Math.round(((actuel - avant) / avant) * 100).toInt()
    // The haut flag marks metrics where a rise is bad. Without it, a rise is good. For example, a
    // p of 12 with haut set is shown in red.
    val bon = !(if (haut) p > 0 else p < 0)
    val c = when {
        p == 0 -> KP.Gris
        bon -> Palette.vert
        else -> Palette.rouge
    }
    val fleche = when {
        p > 0 -> "↗ "
        p < 0 -> "↘ "
        else -> "= "
    }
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
 * Monday has value 1, so a Sunday (value 7) goes back 6 days.
 */
internal fun lundiDe(d: LocalDate) = d.minusDays((d.dayOfWeek.value - 1).toLong())
