/*
 * Renders the full-page detail of one indicator: a fixed header with a close button sits above a
 * scrolling column. The column shows the segment total against last year's matching days, then the
 * chart card, best and worst markers, lunch versus evening totals and a per-weekday card. Totals
 * are recomputed from modele.jours and modele.annee through somme and valeurIndicateur on each
 * recomposition. The selected day and week live in the caller-owned choix and choixSemaine states,
 * which are handed to the chart and weekday cards.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.max
import androidx.compose.ui.graphics.Color

/** Page dédiée à un indicateur : total comparé à l'an dernier, graphique, repères, midi/soir et rythme de la semaine. */
@Composable
internal fun DetailIndicateurContenu(
    titre: String, fermer: () -> Unit, modele: StatsModele, anDernier: List<Pair<LocalDate, Double>>,
    points: List<Pair<LocalDate, Double>>, moyenne: Double?, indicateur: String, inverse: Boolean,
    courbe: Boolean, couleurIndicateur: Color,
    choix: MutableState<LocalDate?>, choixSemaine: MutableState<Int?>,
) {
    Column(Modifier.fillMaxSize().background(KP.fond).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(titre, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp))
            TextButton(onClick = fermer) { Text("Fermer") }
        }
        // Only this inner column scrolls, so the title and the Fermer button stay visible at the
        // top.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // — Titre du segment + total du segment en cours, comparé à l'an dernier sur la même plage —
            val dernier = modele.jours.lastOrNull()?.date
            // Drops last-year days that land after the last current day once shifted by 364 days,
            // which is exactly 52 weeks and so keeps the same weekday. For example, with dernier
            // on 2024-03-10, 2023-03-12 maps to 2024-03-10 and stays, while 2023-03-13 is dropped.
            // With no current days, every day is kept.
            val anRecouvras = modele.annee.filterNot { dernier != null && it.date.plusDays(364).isAfter(dernier) }
            // A null result is displayed as a dash.
            val totalCourant = valeurIndicateur(indicateur, somme(modele.jours))
            val totalAn = valeurIndicateur(indicateur, somme(anRecouvras))
            Text(modele.titre, color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ChiffreAnime(totalCourant?.let { texteIndicateur(indicateur, it) } ?: "—") { texte ->
                    Text(texte, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                // Without last-year chart points the delta gets no reference, even though totalAn
                // was computed.
                Delta(totalCourant, if (anDernier.isNotEmpty()) totalAn else null, inverse)
            }
            if (anDernier.isNotEmpty()) Text("comparé à l'an dernier, mêmes jours de la semaine", color = KP.gris, fontSize = 12.sp)

            // — Le graphique, dans sa carte —
            Carte { DetailIndicateurCarteContent(modele, points, courbe, indicateur, couleurIndicateur, moyenne, anDernier, choix, titre) }

            // — Repères clés —
            val meilleur = points.maxByOrNull { it.second }; val pire = points.minByOrNull { it.second }
            // The markers row appears only when an average exists and points is non-empty.
            if (moyenne != null && meilleur != null && pire != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    PetitChiffre("Moyenne / jour", texteIndicateur(indicateur, moyenne), modifier = Modifier.weight(1f))
                    // When inverse is set, the highest value is labelled the worst and the lowest
                    // the best.
                    PetitChiffre(if (inverse) "Le pire" else "Le meilleur", texteIndicateur(indicateur, meilleur.second), court(meilleur.first), modifier = Modifier.weight(1f))
                    PetitChiffre(if (inverse) "Le meilleur" else "Le plus faible", texteIndicateur(indicateur, pire.second), court(pire.first), modifier = Modifier.weight(1f))
                }
            }

            // — Midi / soir —
            val midi = valeurIndicateur(indicateur, modele.jours.fold(ServiceStat()) { acc, j -> acc.ajouter(j.midi); acc })
            val soir = valeurIndicateur(indicateur, modele.jours.fold(ServiceStat()) { acc, j -> acc.ajouter(j.soir); acc })
            if (midi != null || soir != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    PetitChiffre("Midi", midi?.let { texteIndicateur(indicateur, it) } ?: "—", couleurPoint = Palette.midi, modifier = Modifier.weight(1f))
                    PetitChiffre("Soir", soir?.let { texteIndicateur(indicateur, it) } ?: "—", couleurPoint = Palette.soir, modifier = Modifier.weight(1f))
                }
            }

            // — Valeur par jour de la semaine (moyenne par jour pour le CA et les commandes) —
            val parJour = (0..6).mapNotNull { dow ->
                val sous = modele.jours.filter { it.date.dayOfWeek.value - 1 == dow }
                // dow 0 is Monday, because ISO dayOfWeek runs from 1 to 7. Weekdays whose value is
                // null are dropped. For ca and commandes the sum is divided by the day count, so
                // three Mondays totalling 900 give 300. max(1, …) keeps an empty weekday from
                // dividing by zero.
                valeurIndicateur(indicateur, somme(sous))
                    ?.let { (if (indicateur in listOf("ca", "commandes")) it / max(1, sous.size) else it).let { v -> dow to v } }
            }
            // The weekday card needs values for at least three weekdays.
            if (parJour.size >= 3) Carte { with(DetailIndicateurParJour(parJour, indicateur, courbe, modele, couleurIndicateur, choixSemaine)) { Contenu() } }

        }
    }
}
