package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONObject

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
    // Reserves 34 dp on the right for the percentage labels and 16 dp at the bottom for the day
    // labels.
    val w = size.width - 34.dp.toPx()
    val h = size.height - 16.dp.toPx()
    val pas = w / nbJours
    val max = 45.0
    // The scale is fixed at 0–45. Values above 45 are clamped to the top edge. With h = 200, a
    // value of 30 maps to y ≈ 66.7.
    fun y(v: Double): Float = (h - (v / max).toFloat() * h).coerceAtLeast(0f)
    for (v in listOf(0.0, objectif, 30.0, max)) {
        drawLine(trait.copy(alpha = 0.25f), Offset(0f, y(v)), Offset(w, y(v)), strokeWidth = 1f)
        ecrire(mesureur, "${v.toInt()} %", Offset(4 + w, y(v) - 7.dp.toPx()), trait, 10)
    }
    points.forEachIndexed { i, (jour, valeur, partiel) ->
        val index = ChronoUnit.DAYS.between(debut, jour).toInt()
        // Points outside the window are skipped. couleurs is indexed by position in points, not by
        // day, so it needs at least as many entries as points.
        if (index >= 0 && index < nbJours) {
            val largeur = 0.7f * pas
            val teinte = couleurs[i]
            var attenuation = 1f
            val alpha = if (partiel) 0.6f else 1f
            // When a day is selected, every other bar is dimmed to 40 % on top of the partial-day
            // alpha.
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
    // Drawn after the bars so the dashed target line stays on top of them.
    drawLine(
        trait,
        Offset(0f, y(objectif)),
        Offset(w, y(objectif)),
        strokeWidth = 2f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
    )
    // With more than 10 days, only every fifth day is labelled, so 30 days gives labels at 0, 5, …
    // 25.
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
    val nbJours = premierDuMois.lengthOfMonth()
    // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so this gives 0 to 6 blank cells for a
    // Monday-first grid. A month starting on a Thursday gets 3.
    val vide = premierDuMois.dayOfWeek.value - 1
    // Keyed on day of month only, so list must hold days of the displayed month. If two entries
    // share a day, the last one wins.
    val carte: Map<Int, Journee> = list.associateBy { it.date.dayOfMonth }
    val cases = List(vide) { null as Int? } + (1..nbJours).toList()
    val debutFond = KP.actifFond
    val objectifArrondi = Math.round(objectif).toInt()
    fun couleur(valeur: Double?): Color = if (valeur != null) Palette.moyenneAttente(valeur, objectif, orange) else debutFond
    // One decimal with a French comma, so 12.34 becomes "12,3".
    fun dixieme(d: Double): String = String.format(Locale.FRANCE, "%.1f", Math.round(d * 10) / 10.0)
    Carte {
        Column(Modifier.fillMaxWidth()) {
            Texte("OBJECTIF ≤ $objectifArrondi MIN", null, 9.sp, Chrome)
            Spacer(Modifier.height(5.dp))
            cases.chunked(7).forEachIndexed { r, ligne ->
                Row(Modifier.fillMaxWidth().padding(top = if (r > 0) 3.dp else 0.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    ligne.forEach { j ->
                        val s = j?.let { carte[it] }
                        val attente = s?.total?.attente
                        val teinte = couleur(attente)
                        // optString gives an empty string for a missing day key. A non-empty note
                        // adds a bullet after the day number.
                        val note = j?.let { json?.optString(it.toString()) }.orEmpty()
                        Box(
                            Modifier.size(31.dp).background(
                                when {
                                    j == null -> Color.Transparent
                                    // The current day gets a stronger tint than the other days.
                                    j == date.dayOfMonth -> teinte.copy(alpha = 0.32f)
                                    else -> teinte.copy(alpha = 0.16f)
                                },
                                RoundedCornerShape(9.dp),
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (j != null) {
                                Column(Modifier.fillMaxSize().padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceBetween) {
                                    Texte(if (note.isEmpty()) "$j" else "$j•", null, 8.sp, Color.White, 1, weight = FontWeight.Bold)
                                    if (attente != null) Box(Modifier.size(11.dp).background(teinte, CircleShape), contentAlignment = Alignment.Center) {
                                        Texte(dixieme(attente), null, 6.5.sp, Color.White, weight = FontWeight.Black)
                                    }
                                }
                            }
                        }
                    }
                    // Pads a short last row to 7 cells so SpaceBetween keeps its cells under the
                    // same columns as full rows.
                    repeat(7 - ligne.size) { Box(Modifier.size(31.dp)) }
                }
            }
        }
    }
}

@Composable
internal fun DetailIndicateur(s: String, modele: StatsModele, fermer: () -> Unit) {
    val titre = mapOf("ca" to "Chiffre d'affaires", "commandes" to "Commandes", "panier" to "Panier moyen", "attente" to "Attente moyenne", "retard" to "Commandes en retard")[s] ?: s
    val logItem = s == "attente" || s == "retard"
    // Averaged metrics are labelled "MOYENNE". Summed ones are labelled per day.
    val sousCentame = s == "panier" || s == "attente" || s == "retard"
    val couleur = when (s) { "ca" -> Palette.vert; "commandes" -> Palette.midi; "panier" -> Palette.violet; "attente" -> Palette.orange; else -> Palette.rouge }
    // Returns null when a day has no usable data, which drops that day from both series. Zero
    // orders counts as no data. For late orders, 3 slow out of 40 timed gives 7.5.
    fun v(jour: ServiceStat): Double? = when (s) {
        "ca" -> jour.caCentimes?.let { it / 100.0 }
        "commandes" -> jour.commandes.takeIf { it > 0 }?.toDouble()
        "panier" -> jour.caCentimes?.let { if (jour.commandesAvecCA > 0) it / 100.0 / jour.commandesAvecCA else null }
        "attente" -> jour.attente
        else -> jour.lentes?.let { if (jour.commandesChrono > 0) it * 100.0 / jour.commandesChrono else null }
    }
    // Euros are turned back into cents for euros(), so 12.5 becomes 1250.
    fun t(x: Double): String = when (s) { "ca" -> euros(Math.round(x * 100).toInt()); "attente" -> "${minutesSecondes(x)} min"; "panier" -> panier(x); "commandes" -> Math.round(x).toString(); else -> "${Math.round(x)} %" }
    fun c(x: Double): Color = if (s == "attente") Palette.moyenneAttente(x, modele.objectif, modele.orange) else couleur
    val semaine = modele.jours.mapNotNull { j -> v(j.total)?.let { j.date to it } }
    // Shifting by 364 days (52 weeks) keeps the weekday, so each past value lines up with the same
    // weekday this week. Matching on date equality depends on that shift.
    val an = modele.annee.mapNotNull { j -> v(j.total)?.let { j.date.plusDays(364) to it } }
    // Plain mean of the daily values. It is null when no day has data, and then a dash is shown.
    val ref = if (semaine.isEmpty()) null else semaine.map { it.second }.average()
    var jourChoisi by remember { mutableStateOf<LocalDate?>(null) }
    var indexChoisi by remember { mutableStateOf<Int?>(null) }
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Fond).padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Texte(titre.uppercase(), null, 15.sp, Chrome, weight = FontWeight.Black, modifier = Modifier.weight(1f))
                ClicIcone(Icons.Filled.Close, fermer)
            }
            Spacer(Modifier.height(8.dp))
            Carte {
                Texte(if (sousCentame) "MOYENNE" else "MOYENNE PAR JOUR", null, 9.sp, Chrome)
                Texte(ref?.let { t(it) } ?: "—", null, 20.sp, ref?.let { c(it) } ?: couleur, weight = FontWeight.Black)
            }
            Spacer(Modifier.height(8.dp))
            Carte {
                semaine.forEachIndexed { i, (jour, valeur) ->
                    val avant = an.firstOrNull { it.first == jour }?.second
                    // For waiting time and late orders a lower value is better.
                    val mieux = avant == null || (if (logItem) valeur <= avant else valeur >= avant)
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { jourChoisi = jour; indexChoisi = i }
                            .background(if (indexChoisi == i) Chrome.copy(alpha = 0.08f) else Color.Transparent)
                            .padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Texte(jour.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)), null, 10.sp, MutedClair, modifier = Modifier.weight(1f))
                        Texte(t(valeur), null, 11.sp, c(valeur), weight = FontWeight.Black)
                        Texte(" ●", null, 9.sp, if (mieux) Palette.vert else Palette.orange)
                    }
                }
            }
            // A local copy so the delegated state can be smart-cast to non-null.
            val choisi = jourChoisi
            if (choisi != null) {
                val avant = an.firstOrNull { it.first == choisi }?.second
                Spacer(Modifier.height(8.dp))
                Texte("Un an plus tôt : " + (avant?.let { t(it) } ?: "—"), null, 10.sp, MutedClair)
            }
        }
    }
}
