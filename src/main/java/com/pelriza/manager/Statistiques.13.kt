package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONObject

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
        onChange = { modele.periode = it },
    )
    Spacer(Modifier.height(12.dp))
    val apercuAuj = stats.o("aujourdhui")
    // isNull is checked first because optDouble returns NaN, not null, for a missing or null
    // value.
    val masseAuj = if (apercuAuj != null && !apercuAuj.isNull("pourcentage"))
        apercuAuj.optDouble("pourcentage") else null
    // CA prévu par jour (date ISO -> CA HT en centimes)
    val prevParJour = modele.prevision.mapNotNull { journee ->
        journee.total.caCentimes?.let { ca -> journee.date.toString() to Math.round(ca / TVA.facteur).toInt() }
    }.toMap()
    val avenir = objets(stats.a("avenir"))
    Text("Masse salariale", color = KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ChiffreAnime(texteMasse(masse)) { texte ->
            Text(texte, color = couleurMasse(masse, objectif))
        }
        if (masse != null && masseAvant != null) {
            BadgePoints(masse - masseAvant)
        }
    }
    // Empty when there is no previous value. anDernier overrides the period wording.
    val refMasse = masseAvant?.let {
        " · ${if (anDernier) "l'an dernier" else when (modele.periode) {
            "semaine" -> "la semaine d'avant"; "mois" -> "le mois dernier"; "jour" -> "la semaine dernière"
            else -> "les 3 mois d'avant"
        }} : ${texteMasse(it)}"
    } ?: ""
    Text("objectif ${texteMasse(objectif)}$refMasse", color = KP.gris, fontSize = 13.sp)
    // Today's card is shown only once some cost exists.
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
        // Only future days that have a forecast count, and they count on both sides. A planned
        // cost is never divided by CA that was not forecast.
        val aFuturAvecPrev = avenir.filter { prevParJour[it.s("date")] != null }
        // Real CA and forecast CA are summed together, so both must be in the same unit.
        val caEstime = jours.sumOf { it.optInt("ca") } +
            aFuturAvecPrev.sumOf { prevParJour[it.s("date")] ?: 0 }
        // caEstime > 0 keeps the division below from dividing by zero.
        if (aFuturAvecPrev.isNotEmpty() && caEstime > 0) {
            val coutEstime = jours.sumOf { it.optInt("cout") } +
                aFuturAvecPrev.sumOf { it.optInt("cout") }
            // A cost of 30 000 over a CA of 100 000 gives 30.0.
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
    val pointsFuturs = avenir.mapNotNull { o ->
        val prevision = prevParJour[o.s("date")] ?: return@mapNotNull null
        // A zero or negative forecast is skipped so the percentage never divides by zero or flips
        // sign.
        if (prevision <= 0) return@mapNotNull null
        Triple(LocalDate.parse(o.optString("date")),
            minOf(o.optInt("cout") * 100.0 / prevision, 60.0), true)
    }
    val points = pointsReels + pointsFuturs
    // A line needs at least two points.
    if (points.size > 1) {
        val (premier, dernier) = modele.bornes
        // Counts days inclusive and is at least 1, so every division by nbDuMois is safe. For the
        // 1st to the 30th it gives 30.
        val nbDuMois = maxOf(1, ChronoUnit.DAYS.between(premier, dernier).toInt() + 1)
        val mesure = rememberTextMeasurer()
        val couleurAxe = KP.gris; val couleurLigne = Palette.grisFonce
        val couleursPoints = points.map { (_, v, futur) -> if (futur) couleurLigne else couleurMasse(v, objectif) }
        var depart by remember { mutableStateOf<LocalDate?>(null) }
        Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).padding(top = 12.dp)
            .pointerInput(points, nbDuMois) {
                val tranche = size.width.toFloat() / nbDuMois
                detectTapGestures { position ->
                    val index = (position.x / tranche).toInt()
                    // The slot index becomes a day offset from premier. The selection is cleared
                    // when the index falls outside points.indices.
                    depart = premier.plusDays(index.toLong())
                        .takeIf { index in points.indices }
                }
            }) {
            val w = size.width; val h = size.height; val padH = 24f; val haut = 22f; val bas = h - 18f
            val niveaux = doubleArrayOf(20.0, 30.0, 40.0, 50.0, 60.0)
            // Maps 0 % to bas and 60 % to haut. With h = 200, bas is 182, so 30 % lands at 182 -
            // 0.5 * 160 = 102.
            fun yPour(p: Double) = bas - (p.toFloat() / 60f) * (bas - haut)
            fun xPour(index: Int): Float {
                val tranche = w / nbDuMois
                // Points are placed by their position in the list, one slot per day of the period,
                // centred in the slot.
                return padH + (index.toFloat() / nbDuMois) * (w - 2 * padH) + tranche / 2 }
            // Bandes de fond colorées (vert / orange / rouge)
            // + séparations fines en pointillé aux limites des bandes
            drawRect(Palette.vert.copy(alpha = 0.13f), Offset(padH, yPour(niveaux[0])),
                Size(w - 2 * padH, yPour(0.0) - yPour(niveaux[0])))
            // Orange covers 20 % to 60 %. Red covers everything above 60 %, which no point reaches
            // because values are capped at 60.
            drawRect(Palette.orange.copy(alpha = 0.14f), Offset(padH, yPour(60.0)),
                Size(w - 2 * padH, yPour(niveaux[0]) - yPour(60.0)))
            drawRect(Palette.rouge.copy(alpha = 0.12f), Offset(padH, haut),
                Size(w - 2 * padH, yPour(60.0) - haut))
            // Dashes are 5 px long every 9 px, clipped at the right padding.
            listOf(20.0, 40.0, 60.0).forEach { seuil ->
                val y = yPour(seuil)
                var x = padH
                while (x < w - padH) { drawLine(couleurAxe.copy(alpha = 0.45f),
                    Offset(x, y), Offset(minOf(x + 5f, w - padH), y), strokeWidth = 1f); x += 9f }
            }
            // Lignes d'échelle horizontales
            for (pct in niveaux) {
                val y = yPour(pct)
                // The objective is emphasised only when it equals a grid level exactly.
                drawLine(couleurAxe.copy(alpha = if (pct == objectif) 0.7f else 0.15f),
                    Offset(padH, y), Offset(w - padH, y),
                    strokeWidth = if (pct == objectif) 2f else 1f)
            }
            // Ligne courant + bulles de valeur
            for (i in points.indices) {
                val x = xPour(i); val y = yPour(points[i].second)
                if (i > 0) drawLine(couleurAxe, Offset(xPour(i - 1), yPour(points[i - 1].second)),
                    Offset(x, y), strokeWidth = 2.6f)
                drawCircle(Color.White, 7f, Offset(x, y))
                drawCircle(couleursPoints[i], 4.5f, Offset(x, y))
            }
            // Drawn after the points so the objective line stays on top of them.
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
            // More than 10 days shows the day number every 5 days. Otherwise d/M is shown every 2
            // days.
            val formatJour = if (nbDuMois > 10) "d" else "d/M"
            for (i in 0 until nbDuMois step if (nbDuMois > 10) 5 else 2) {
                val date = premier.plusDays(i.toLong())
                val texte = mesure.measure(date.format(DateTimeFormatter.ofPattern(formatJour, Locale.FRANCE)),
                    TextStyle(fontSize = 9.sp, color = couleurAxe))
                // Because bas is h - 18f, h - bas + 18f is always 36, so each label's top sits at
                // 36 minus half its own height.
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
            // The legend shows "Estimé" only when a forecast point is plotted.
            if (points.any { it.third }) Carre(Palette.grisFonce, "Estimé")
        }
        // Clic sur un point → détail du jour (CA, coût, écart vs objectif)
        depart?.let { ladate ->
            val iso = ladate.toString()
            val jour = jours.firstOrNull { it.optString("date") == iso }
            val avenirJour = avenir.firstOrNull { it.s("date") == iso }
            // Real cost is preferred, then the planned cost of a future day, then 0.
            val coutJour = jour?.optInt("cout") ?: avenirJour?.optInt("cout") ?: 0
            // Real CA is preferred, then the HT forecast, then 0.
            val caJour = jour?.optInt("ca") ?: prevParJour[iso] ?: 0
            // pct stays null when there is no CA, so no percentage is computed.
            val pct = if (caJour > 0) coutJour * 100.0 / caJour else null
            // A CA of 100 000 with a 30 % objective allows 30 000. toInt truncates any fraction.
            val objEuros = caJour * objectif / 100
            // A positive ecart means cost above the allowed amount.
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
                // With no CA the allowed amount is zero, so the margin line is hidden.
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
        val au = detail.o("aujourdhui")
        // A missing "aujourdhui" object shows 0 orders and 0 CA.
        val commandes = au?.optInt("n") ?: 0
        val caDuJour = au?.optInt("ca") ?: 0
        val semaineP = detail.o("semaineDerniere")
        Column(modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Le détail d'aujourd'hui", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Guarded by commandes > 0. For example, 45 000 over 30 orders gives 15.0 after the
            // division by 100.0.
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
