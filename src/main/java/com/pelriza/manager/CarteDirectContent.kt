/*
 * Renders the live revenue card in Jetpack Compose from JSON payloads, in two forms: a class whose
 * Content draws the headline revenue and payroll ratio for one moment object keyed by "etat", and
 * a top-level function that adds an hourly bar chart with a tap-to-select detail panel. Both take
 * the payroll state from masseD and project the evening payroll ratio the same way, by growing
 * today's revenue with what last week still earned after the same hour. The chosen hour lives in
 * heureChoisie: chart taps and the close icon write it, and the next recomposition reads it to
 * tint bars and show or hide the detail panel.
 */
package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

/**
 * Carte « DIRECT » : états midi/soir/journée/hier.
 */
internal class CarteDirectContent(
    private val mo: JSONObject,
    private val x: JSONObject,
    private val masseD: MutableState<JSONObject?>,
) {
    /**
     * Draws the header, the revenue with its delta against "avant", the payroll line except for
     * "hier", and, except for "journee", today's running revenue against last week at the same
     * hour.
     */
    @Composable
    fun ColumnScope.Content() {
        // The sun icon and orange tint appear only when "etat" is "midi"; every other state,
        // including "hier" and "journee", gets the moon and blue.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (mo.s("etat") == "midi") Icons.Filled.WbSunny else Icons.Filled.NightsStay,
                null,
                tint = if (mo.s("etat") == "midi") Palette.orange else Palette.bleu,
                modifier = Modifier.size(16.dp),
            )
            Text(" " + mo.optString("titre"), color = KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        val ca = mo.i("ca") ?: 0
        val nbTickets = mo.i("n")
        // A missing or zero "avant" revenue turns into a null baseline for Delta, so no comparison
        // is made against zero.
        val ca7 = mo.o("avant")?.i("ca") ?: 0
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(euros(ca), fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Delta(ca.toDouble(), if (ca7 > 0) ca7.toDouble() else null)
        }
        // Masse salariale du jour (sauf « hier »), avec l'estimation « ce soir » le midi.
        val mas = masseD.value?.o("aujourdhui")
        // The payroll line needs a positive cost and a non-null percentage; with masseD empty, mas
        // is null and the whole block is skipped.
        if (mo.s("etat") != "hier" && mas != null && mas.optInt("cout") > 0 && !mas.isNull("pourcentage")) {
            val mete = mas.optDouble("pourcentage")
            // A null "cible" falls back to an 18.0 target; since mas is non-null here,
            // masseD.value is too, so ce is never null in practice.
            val ce = masseD.value?.let { if (it.isNull("cible")) 18.0 else it.optDouble("cible") }
            val caCard = x.o("aujourdhui")?.optInt("ca") ?: 0
            val sem = x.o("semaineDerniere")
            // Revenue last week still earned after this hour, floored at 0: total 5000 and
            // same-hour 2000 give 3000.
            val restant = max(0, (sem?.o("total")?.optInt("ca") ?: 0) - (sem?.o("memeHeure")?.optInt("ca") ?: 0))
            // Projects the ratio by keeping cost fixed and scaling the payroll revenue by (today +
            // remaining) / today, only at "midi": cost 400, payroll revenue 2000, caCard 2500,
            // restant 3000 give 2000 × 5500 / 2500 = 4400, so 400 × 100 / 4400 ≈ 9.1 %.
            val pro = if (mo.s("etat") == "midi" && caCard > 0 && mas.optInt("ca") > 0)
                mas.optInt("cout") * 100.0 / (mas.optInt("ca").toDouble() * (caCard + restant) / caCard)
            else null
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "MS ${texteMasse(mete)}",
                    color = couleurMasse(mete, ce),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
                // The estimate is shown only when it differs from the current ratio by at least
                // 0.1 point; the arrow points down when the projection is lower.
                if (pro != null && abs(pro - mete) >= 0.1) {
                    Text(
                        if (pro < mete) "  ↘  " else "  ↗  ",
                        color = KP.gris,
                        fontSize = 15.sp,
                    )
                    Text(
                        texteMasse(pro),
                        color = couleurMasse(pro, ce),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text("  estimée ce soir", color = KP.gris, fontSize = 13.sp)
                }
            }
        }
        // Hors « journée » : CA du jour comparé à la semaine dernière à la même heure.
        if (mo.s("etat") != "journee") {
            val jTaux = x.o("aujourdhui")
            val s7r = x.o("semaineDerniere")
            // A zero same-hour figure from last week becomes a null baseline, as above.
            val smeme = s7r?.o("memeHeure")?.optInt("ca") ?: 0
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = KP.trait)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.vert))
                Text("Aujourd'hui en cours", color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(euros(jTaux?.optInt("ca") ?: 0), fontSize = 22.sp, fontWeight = FontWeight.Black)
                Delta((jTaux?.optInt("ca") ?: 0).toDouble(), if (smeme > 0) smeme.toDouble() else null)
            }
        }
    }
}

/**
 * Contenu de la carte « direct » : le CA du jour comparé à la même heure, le taux de masse et son
 * estimation pour ce soir, un graphe par heure (bâtons = aujourd'hui, trait fin = la même heure
 * de la période comparée) et le détail de l'heure touchée.
 */
@Composable
fun ColumnScope.carteDirectContent(
    x: JSONObject,
    mo: JSONObject?,
    ca: Int,
    meme: Int,
    masseD: MutableState<JSONObject?>,
    sd: JSONObject?,
    heureChoisie: MutableState<Int?>,
    jourQuand: String,
    attenteH: MutableState<Map<Int, Pair<Double, Int>>>,
    objectifH: MutableState<Double>,
    orangeH: MutableState<Double>,
) {
    // Without a moment object the title falls back to the fixed live label.
    val s = mo?.s("titre") ?: "Aujourd'hui, en direct"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.vert))
        Text(" $s", Modifier.weight(1f), color = KP.gris, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
        x.d("maj")?.let { Text("mis à jour ${heureDe(it)}", color = KP.gris, fontSize = 12.sp) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(euros(ca), fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1)
        // Same rule as in the class: a zero comparison value passes null to Delta.
        Delta(ca.toDouble(), meme.takeIf { it > 0 }?.toDouble())
    }
    // Taux de masse du jour, avec son estimation pour la fin de soirée.
    masseD.value?.o("aujourdhui")?.let { d ->
        if (d.optInt("cout") > 0 && !d.isNull("pourcentage")) {
            val mr = d.optDouble("pourcentage")
            // Unlike the class version, the remainder here comes from sd's total minus the meme
            // parameter, and the projection is not limited to "midi".
            val caj = sd?.o("total")?.optInt("ca") ?: 0
            val suite = (caj - meme).coerceAtLeast(0)
            val cible = masseD.value?.let { if (it.isNull("cible")) 18.0 else it.optDouble("cible") }
            // Same projection as in the class, with the ca parameter as today's revenue: the
            // payroll revenue is scaled by (suite + ca) / ca while cost stays fixed; ca of 0
            // yields no estimate.
            val pe = if (ca > 0 && d.optInt("ca") > 0) d.optInt("cout") * 100.0 / (d.optInt("ca").toDouble() * (suite + ca) / ca) else null
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("MS ${texteMasse(mr)}", color = couleurMasse(mr, cible),
                    fontSize = 16.sp, fontWeight = FontWeight.Black)
                pe?.takeIf { abs(it - mr) >= 0.1 }?.let {
                    Text(if (it < mr) "  ↘  " else "  ↗  ", color = KP.gris, fontSize = 15.sp)
                    Text(texteMasse(it), color = couleurMasse(it, cible),
                        fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text("  estimée ce soir", color = KP.gris, fontSize = 13.sp)
                }
            }
        }
    }
    // Comparing with true makes a missing flag count as false, so the notice only shows when the
    // payload sets it.
    if (x.b("enAttenteCloture") == true) {
        Text("Zelty ne transmet les ventes qu'à la clôture du soir. Pour le direct, colle l'adresse de Paramètres → Caisse dans les webhooks de Zelty.",
            color = Palette.orange, fontSize = 12.sp)
    }

    val heures = x.a("heures").objets()
    val heuresAvant = x.a("heuresAvant").objets()
    if (heures.isNotEmpty() || heuresAvant.isNotEmpty()) {
        // Heures dans l'ordre d'une journée de service, de 5 h à 4 h.
        val ordre = (0..23).map { (it + 5) % 24 }
        // Only hours present in either list are kept, in service order, so slots are evenly spaced
        // among those hours and clock gaps are skipped.
        val affichees = ordre.filter { h -> heures.any { it.optInt("h") == h } || heuresAvant.any { it.optInt("h") == h } }
        // The floor of 1 keeps the divisor positive when every value is zero; yMax adds 10 %
        // headroom, so a peak of 1000 gives yMax 1100 and the tallest bar fills about 91 % of the
        // plot height.
        val hMax = max(1, max(heures.maxOfOrNull { it.optInt("ca") } ?: 0,
            heuresAvant.maxOfOrNull { it.optInt("ca") } ?: 0))
        val yMax = hMax * 1.10
        // Uses the device clock's hour to highlight the current bar, whatever day the data covers.
        val nowH = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val mesure = rememberTextMeasurer()
        val gris = KP.gris
        val texte = KP.texte
        Canvas(Modifier.fillMaxWidth().height(100.dp).padding(top = 8.dp)
            .pointerInput(affichees) { detectTapGestures { pos ->
                val idx = (pos.x / (size.width / affichees.size)).toInt().coerceIn(0, affichees.size - 1)
                val h = affichees[idx]
                // Tapping the already selected hour clears the selection.
                heureChoisie.value = if (heureChoisie.value == h) null else h
            } }) {
            // The bottom 16 dp below base holds the hour labels; bars grow upward from base, and
            // max(1, …) guards the slot width if no hour survived the filter.
            val top = 16.dp.toPx(); val base = size.height - top; val slot = size.width / max(1, affichees.size)
            // Bars take 70 % of their slot and are centred, leaving 15 % on each side.
            val larg = slot * 0.7f
            affichees.forEachIndexed { i, h ->
                heures.find { it.optInt("h") == h }?.let { d ->
                    val bh = (d.optInt("ca") / yMax).toFloat() * base
                    // Order matters: the selected hour is full green, other hours dim to 0.35
                    // while something is selected, and otherwise the current hour is full and the
                    // rest 0.65.
                    val col = when {
                        heureChoisie.value == h -> Palette.vert
                        heureChoisie.value != null -> Palette.vert.copy(alpha = 0.35f)
                        h == nowH -> Palette.vert
                        else -> Palette.vert.copy(alpha = 0.65f)
                    }
                    drawRoundRect(col, Offset(i * slot + (slot - larg) / 2, base - bh), Size(larg, bh), CornerRadius(5f))
                }
                // la même heure de la période comparée, en trait horizontal fin
                heuresAvant.find { it.optInt("h") == h && it.optInt("ca") > 0 }?.let { b ->
                    val y = base - (b.optInt("ca") / yMax).toFloat() * base
                    // The comparison mark spans 7 % to 93 % of the slot, wider than the bar, so it
                    // stays visible above or across it; zero values are not drawn.
                    drawLine(texte.copy(alpha = 0.5f), Offset(i * slot + slot * 0.07f, y),
                        Offset(i * slot + slot * 0.93f, y), strokeWidth = 3f)
                }
                // The label starts 8 dp left of the slot centre so a short label like "14h" sits
                // roughly centred under its bar.
                ecrire(mesure, "${h}h", Offset(i * slot + slot / 2 - 8.dp.toPx(), base + 2f),
                    gris, 9)
            }
        }
        // légende : un carré = aujourd'hui, un trait = la période comparée
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Carre(Palette.vert, "aujourd'hui")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(14.dp, 3.dp).background(KP.texte.copy(alpha = 0.5f)))
                Text(" $jourQuand", color = KP.gris, fontSize = 12.sp)
            }
        }
        // Détail de l'heure touchée : CA, commandes, attente moyenne, et la même heure
        // de la période comparée juste en dessous.
        heureChoisie.value?.let { h ->
            val cur = heures.find { it.optInt("h") == h }
            val cache = heuresAvant.find { it.optInt("h") == h }
            // attenteH maps an hour to a pair of average wait and the number of orders it was
            // measured on.
            val atd = attenteH.value[h]
            val ventesH = cur?.optInt("ca") ?: 0
            val cmdsH = cur?.optInt("n") ?: 0
            Column(
                Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(KP.fond).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The modulo wraps the end hour, so 23 gives "De 23 h à 0 h".
                    Text("De $h h à ${(h + 1) % 24} h", Modifier.weight(1f),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Filled.Cancel, "Fermer le détail",
                        Modifier.clickable { heureChoisie.value = null }, tint = KP.gris)
                }
                Row {
                    // L'attente est colorée selon l'objectif et le seuil orange.
                    Chiffre("CA", euros(ventesH), Modifier.weight(1f))
                    // The average basket divides revenue by 100 and then by the order count, e.g.
                    // 4500 over 3 orders gives 15.0; it is omitted at zero orders to avoid
                    // dividing by zero.
                    Chiffre("Commandes", cmdsH.toString(), Modifier.weight(1f),
                        sous = if (cmdsH > 0) "panier ${panier(ventesH / 100.0 / cmdsH)}" else null)
                    Chiffre("Attente",
                        atd?.let { "${minutesSecondes(it.first)} min" } ?: "—",
                        Modifier.weight(1f),
                        couleur = atd?.let { Palette.moyenneAttente(it.first, objectifH.value, orangeH.value) },
                        sous = atd?.let { "moyenne sur ${it.second} cmd" } ?: "pas chronométrée")
                }
                // The comparison line appears only when the earlier period had revenue or orders
                // at this hour; jourQuand is capitalised, and "commande" takes an "s" only above
                // one order.
                cache?.takeIf { it.optInt("ca") > 0 || it.optInt("n") > 0 }?.let { b ->
                    Text("${jourQuand.replaceFirstChar { it.uppercase() }}, même heure : ${euros(b.optInt("ca"))} · ${b.optInt("n")} commande${if (b.optInt("n") > 1) "s" else ""}",
                        color = KP.gris, fontSize = 12.sp)
                }
            }
        }
    }
}
