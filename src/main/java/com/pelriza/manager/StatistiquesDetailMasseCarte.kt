/*
 * Draws a card that charts payroll as a percentage of revenue over a week or month window, with
 * solid bars for actual days, paler bars for forecast days, a dashed target line and a summary
 * panel for the selected day. The constructor receives the data already prepared, plus two shared
 * MutableState selections, choix and choixSemaine, that the gesture handlers and the panels both
 * read and write. Content must be called inside a Column. Setting choix recomposes the card, which
 * dims the other bars and opens the matching panel. Switching between week and month writes to
 * NavMasse and clears both selections.
 */
package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

// Carte « détail » de la masse salariale en % du CA : sélecteur Semaine | Mois,
// barres réelles et prévues, détail du jour choisi sous le graphique.
class StatistiquesDetailMasseCarte(
    private val rid: String?,
    private val semaine: Boolean,
    private val debutP: LocalDate,
    private val finP: LocalDate,
    private val points: List<Pair<LocalDate, Double>>,
    private val prevus: List<Triple<LocalDate, Double, JSONObject>>,
    private val cible: Double,
    private val bruts: List<JSONObject>,
    private val choix: MutableState<LocalDate?>,
    private val choixSemaine: MutableState<Int?>,
    private val faibles: Set<String>,
    private val plafond: Double,
    private val cle: String,
    private val decalage: Int,
    private val maxFutur: Int,
    private val teinte: Color,
    private val pret: Boolean,
    private val videTexte: String,
    private val pct: (JSONObject) -> Double?
) {

    @Composable
    fun ColumnScope.Content() {
// Sélecteur Semaine | Mois
if (rid != null) {
    // Choosing a segment resets NavMasse.decalage and clears both selections, so no stale day
    // stays selected after the window changes.
    Segments(
        listOf("semaine" to "Semaine", "mois" to "Mois"),
        if (semaine) "semaine" else "mois"
    ) { NavMasse.semaine = it == "semaine"; NavMasse.decalage = 0; choix.value = null; choixSemaine.value = null }
    Spacer(Modifier.height(10.dp))
}
// This is the inclusive day count, so Monday to Sunday gives 6 + 1 = 7 slots.
val n = ChronoUnit.DAYS.between(debutP, finP).toInt() + 1
// Axe en % du CA : partir de 0, avec un peu d'air au-dessus du maximum
val vMax = max(30.0, ((points.map { if (it.first.toString() in faibles) min(it.second, plafond) else it.second } + prevus.map { it.second } + cible).maxOrNull() ?: 30.0) * 1.1)
// These values are read outside the Canvas lambda because that lambda is a DrawScope, not a
// composable.
val measurer = rememberTextMeasurer()
val gris = KP.gris
val trait = KP.trait
val texte = KP.texte
// Bar colours are keyed by date so the drawing loops can look them up, and teinte is the fallback.
val couleurs = points.associate { it.first to couleurMasse(it.second, cible) }
val couleursPrevus = prevus.associate { it.first to couleurMasse(it.second, cible) }
val semaineAff = semaine
Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
    // The tap handler restarts when points or prevus change, and the drag handler restarts only
    // when cle changes. Both receive choix.
    Canvas(
        Modifier.fillMaxSize()
            .pointerInput(points, prevus) { DetailMasseTap(n, debutP, points, prevus, choix).suivre(this) }
            .pointerInput(cle) { DetailMasseGlisser(decalage, rid, maxFutur, choix, choixSemaine).suivre(this) }
    ) {
        // The 40dp on the right is kept for the % labels drawn at w + 2, and the 18dp at the
        // bottom for the day labels drawn at h + 2.
        val pad = 40.dp.toPx(); val top = 18.dp.toPx()
        val w = size.width - pad; val h = size.height - top
        val step = w / n
        val vMin = 0.0
        // This centres each day in its slot. For example, the third day (index 2) sits at 2.5 ×
        // step.
        fun xOf(d: LocalDate) = ChronoUnit.DAYS.between(debutP, d) * step + step / 2
        // The y value is h for 0 and 0 for vMax, so larger values rise toward the top edge.
        fun y(v: Double) = h - ((v - vMin) / (vMax - vMin)).toFloat() * h
        for (i in 0..3) {
            // Dividing by 1.1 cancels the headroom, so the top gridline sits at the unpadded
            // maximum. For example, with vMax = 44 the lines are at 0, 13.3, 26.7 and 40, labelled
            // 0, 13, 27 and 40 %.
            val v = vMin + (vMax - vMin) / 1.1 * i / 3
            drawLine(trait, Offset(0f, y(v)), Offset(w, y(v)), strokeWidth = 1f)
            ecrire(measurer, "${Math.round(v)} %", Offset(w + 2, y(v) - 7.dp.toPx()), gris, 9)
        }
        // Barres réelles : les jours « peu de CA » sont plafonnés, marqués « peu » et grisés
        points.forEach { (d, v) ->
            val inconn = d.toString() in faibles
            // This applies the same cap as in the vMax calculation, so a capped bar never rises
            // above the axis.
            val vAff = if (inconn) min(v, plafond) else v
            val barW = step * 0.72f
            if (inconn) ecrire(measurer, "peu", Offset(xOf(d) - barW / 2, y(vAff) - 13.dp.toPx()), gris, 8)
            // The alpha is decided again in the let block. When a different day is selected, every
            // real bar drops to 0.3; otherwise low-revenue bars keep 0.45 and the rest are opaque.
            val coul = (if (inconn) gris.copy(alpha = 0.45f) else couleurs[d] ?: teinte)
                .let { c -> c.copy(alpha = if (choix.value != null && choix.value != d) 0.3f else if (inconn) 0.45f else 1f) }
            drawRoundRect(coul, Offset(xOf(d) - barW / 2, y(vAff)), Size(barW, h - y(vAff)), CornerRadius(4f))
        }
        // PRÉVISIONS : barres pâles, même échelle
        prevus.forEach { (d, v, _) ->
            val barW = step * 0.72f
            // Forecast bars use the same x and y mapping and width as real bars. They stay
            // translucent at 0.35 and fade to 0.15 when another day is selected.
            drawRoundRect(
                (couleursPrevus[d] ?: teinte).copy(alpha = if (choix.value != null && choix.value != d) 0.15f else 0.35f),
                Offset(xOf(d) - barW / 2, y(v)), Size(barW, h - y(v)), CornerRadius(4f)
            )
        }
        // Ligne d'objectif en pointillés
        val obj = y(cible)
        drawLine(
            texte.copy(alpha = 0.55f), Offset(0f, obj), Offset(w, obj), strokeWidth = 1.2f.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))
        )
        // Étiquettes des jours (en mensuel : tous les 5 jours)
        val pas = if (semaineAff) 1 else 5
        (0 until n step pas).forEach { i ->
            val d = debutP.plusDays(i.toLong())
            // In month mode the labels fall on indices 0, 5, 10 and so on. For a 31-day month
            // starting on the 1st, that shows 1, 6, … 31.
            val lib = if (semaineAff) fmt(d, "EEE").take(3) else d.dayOfMonth.toString()
            ecrire(measurer, lib, Offset(i * step + step / 2 - 8.dp.toPx(), h + 2), gris, 9)
        }
    }
    // The overlay appears only when both lists are empty. The spinner shows while pret is false,
    // and videTexte is always shown.
    if (points.isEmpty() && prevus.isEmpty()) {
        // Indicateur de chargement tant que les données ne sont pas prêtes, puis le texte
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).background(KP.carte.copy(alpha = 0.92f))
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!pret) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
            Text(videTexte, fontSize = 15.sp, color = KP.gris, fontWeight = FontWeight.SemiBold)
        }
    }
}
Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
    // These labels explain the three colours couleurMasse can return for a bar relative to the
    // target.
    listOf(Palette.vert to "dans l'objectif", Palette.orange to "jusqu'à 5 pt au-dessus", Palette.rouge to "plus").forEach { (c, libelle) ->
        Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(c))
        Text(" $libelle   ", fontSize = 12.sp, color = KP.gris, maxLines = 1)
    }
}
// Couleurs claires = prévisionnel (planning ÷ CA prévu)
Row(verticalAlignment = Alignment.CenterVertically) {
    // This swatch shows the translucent grey used for forecast bars, not their actual per-day
    // colour.
    Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(KP.gris.copy(alpha = 0.35f)))
    Text(" clair : prévu (planning ÷ CA prévu)", fontSize = 12.sp, color = KP.gris)
}
// Jour prévu choisi : récapitulatif prévisionnel
val choixPrevu = choix.value
// The forecast panel opens only if the selected date is one of the forecast days. A date present
// in both lists shows both panels.
val prev = prevus.firstOrNull { it.first == choixPrevu }
if (choixPrevu != null && prev != null) {
    Column(
        Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(KP.fond).padding(8.dp)
    ) {
        val d = choixPrevu
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(jourLongStat(d) + " · prévu", modifier = Modifier.padding(start = 8.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.weight(1f))
            // Closing the panel clears choix, which also removes the dimming on the chart.
            TextButton(onClick = { choix.value = null }) { Text("✕") }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("MS prévue", fontSize = 12.sp, color = KP.gris)
                Text(texteMasse(prev.second), color = couleurMasse(prev.second, cible), fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text("Planning", fontSize = 12.sp, color = KP.gris)
                // The coutPlan and caPrevu fields come from the JSONObject carried as the third
                // element of each forecast.
                Text(euros(prev.third.optInt("coutPlan")), fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text("CA prévu TTC", fontSize = 12.sp, color = KP.gris)
                // The forecast revenue is multiplied by TVA.facteur and rounded to whole euros for
                // the TTC figure.
                Text(euros(Math.round(prev.third.optInt("caPrevu") * TVA.facteur).toInt()), fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
        }
    }
}
// The raw record is matched on its "date" string, the ISO form of LocalDate.toString.
val choixRaw = bruts.firstOrNull { it.optString("date") == choix.value?.toString() }
val choixIdx = points.indexOfFirst { it.first == choix.value }
// The panel needs the raw record and a position in points, since that index drives the previous
// and next arrows.
if (choix.value != null && choixRaw != null && choixIdx >= 0) {
    Column(Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(8.dp)) {
        val idx = choixIdx
        // The condition above guarantees that choix.value is not null here. v comes from the pct
        // lambda applied to the raw record.
        val d = choix.value!!; val raw = choixRaw; val v = pct(raw)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows move through points in list order. The enabled flags at idx > 0 and idx <
            // size − 1 keep idx ± 1 inside the list.
            IconButton(onClick = { choix.value = points[idx - 1].first }, enabled = idx > 0) { IcoGauche(idx) }
            Text(jourLongStat(d), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            IconButton(onClick = { choix.value = points[idx + 1].first }, enabled = idx < points.size - 1) { IcoDroite(idx, points) }
            Spacer(Modifier.weight(1f)); TextButton(onClick = { choix.value = null }) { Text("✕") }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            Column(Modifier.weight(1f)) { Text("MS", fontSize = 12.sp, color = KP.gris); Text(texteMasse(v), color = couleurMasse(v, cible), fontSize = 20.sp, fontWeight = FontWeight.Black) }
            Column(Modifier.weight(1f)) { Text("Personnel", fontSize = 12.sp, color = KP.gris); Text(euros(raw.optInt("cout")), fontSize = 18.sp, fontWeight = FontWeight.Black) }
            // Actual revenue is converted to TTC the same way as the forecast, from the "ca"
            // field.
            Column(Modifier.weight(1f)) { Text("CA TTC", fontSize = 12.sp, color = KP.gris); Text(euros(Math.round(raw.optInt("ca") * TVA.facteur).toInt()), fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1) }
        }
    }
}
    }
}
