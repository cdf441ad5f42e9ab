/*
 * Renders a full-screen Compose view of the payroll ratio for one week or one month, built
 * entirely from the values passed to the constructor. The header offers period navigation through
 * detailMasseAller, which receives the shared choix and choixSemaine states together with the
 * current offset, so changing period goes through those states rather than through this class.
 * Below the header come the headline figure against its target, a statistics card, and average,
 * best and worst tiles computed from the day lists. For a current or upcoming period the planning
 * is also shown, and for a month a per-weekday regularity card.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.min
import org.json.JSONObject

/**
 * Every field is a plain val read during composition. New data for the non-State fields therefore
 * means a new instance, while the four MutableState fields are either read here or passed on to
 * other calls.
 */
class DetailMasseContent(
    private val fermer: () -> Unit,
    private val sansFaibles: List<Pair<LocalDate, Double>>,
    private val jours: List<JSONObject>,
    private val pret: Boolean,
    private val enCoursOuFutur: Boolean,
    private val rid: String?,
    private val semaine: Boolean,
    private val cible: Double,
    private val sousTitre: Pair<String, Color>,
    private val decalage: Int,
    private val maxFutur: Int,
    private val titre: String,
    private val choix: MutableState<LocalDate?>,
    private val choixSemaine: MutableState<Int?>,
    private val enPrevision: Boolean,
    private val p: Double?,
    private val pa: Double?,
    private val debutP: LocalDate,
    private val finP: LocalDate,
    private val points: List<Pair<LocalDate, Double>>,
    private val prevus: List<Triple<LocalDate, Double, JSONObject>>,
    private val bruts: List<JSONObject>,
    private val faibles: Set<String>,
    private val plafond: Double,
    private val cle: String,
    private val teinte: Color,
    private val videTexte: String,
    private val pct: (JSONObject) -> Double?,
    private val plans: MutableState<List<JSONObject>>,
    private val planMois: MutableState<JSONObject?>
) {
    /**
     * Called like a function, as DetailMasseContent(...)(). It lays out a fixed header with the
     * close action, then a scrolling column that holds every section.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(KP.fond)
                .systemBarsPadding()
        ) {
            // En-tête
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "Masse salariale", modifier = Modifier.weight(1f).padding(start = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { fermer() }) { Text("Fermer") }
            }
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Column(modifier = Modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The navigation arrows exist only when rid is non-null. The back arrow
                        // stays enabled at any offset and passes -1 as the step.
                        rid?.let { myRid ->
                            val currDecalage = decalage
                            val currMax = maxFutur
                            IconButton(onClick = { detailMasseAller(currDecalage, myRid, currMax, choix, choixSemaine, -1) }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = (if (semaine) "Semaine précédente" else "Mois précédent"), tint = Palette.orange)
                            }
                        }
                        Text(text = titre, fontSize = 14.sp, color = KP.gris, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        rid?.let { myRid ->
                            val max = decalage < maxFutur
                            val currMax = maxFutur
                            // Forward is enabled only while decalage is below maxFutur. For
                            // example, decalage 2 with maxFutur 2 disables the button, and max
                            // greys its icon.
                            IconButton(onClick = { detailMasseAller(decalage, myRid, currMax, choix, choixSemaine, 1) }, enabled = decalage < currMax) {
                                val tint = if (max) Palette.orange else KP.gris
                                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = (if (semaine) "Semaine suivante" else "Mois suivant"), tint = tint)
                            }
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // While pret is false this shows a dash and passes null to couleurMasse. A
                        // forecast value gets a "≈ " prefix.
                        ChiffreAnime(if (pret) (if (enPrevision) "≈ " else "") + texteMasse(p) else "—") { texte ->
                            Text(texte, color = couleurMasse(if (pret) p else null, cible))
                        }
                        // The badge shows p - pa. It needs both values and is hidden for
                        // forecasts.
                        if (pret && !enPrevision && p != null && pa != null) {
                            BadgePoints(p - pa)
                        }
                    }

                    Text("objectif " + texteMasse(cible), color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(sousTitre.first, color = sousTitre.second, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }

                Carte {
                    // The card receives the shared selection states choix and choixSemaine, along
                    // with the period bounds debutP..finP and the chart series.
                    with(StatistiquesDetailMasseCarte(rid, semaine, debutP, finP, points, prevus, cible, bruts, choix, choixSemaine, faibles, plafond, cle, decalage, maxFutur, teinte, pret, videTexte, pct)) { Content() }
                }

                // Bilan : la masse la plus haute est la pire, la plus basse la meilleure
                val pire = sansFaibles.maxByOrNull { it.second }
                // Best and worst come from sansFaibles, not from jours, so only entries in that
                // list can be picked. The highest ratio counts as the worst.
                val meilleur = sansFaibles.minByOrNull { it.second }
                val coutPers = jours.sumOf { it.optInt("cout") }
                val caHT = jours.sumOf { it.optInt("ca") }
                // Personnel cost over revenue as a percentage rounded to one decimal. For example,
                // cout 3200 and ca 10000 give 3200000 / 10000 = 320, then 32.0. With no positive
                // revenue it falls back to the plain mean of the sansFaibles ratios, or 0.0 when
                // that list is empty.
                val pctMoyen = if (caHT > 0) Math.round(coutPers * 1000.0 / caHT) / 10.0 else if (sansFaibles.isEmpty()) 0.0 else sansFaibles.map { it.second }.average()
                // Both values are null only when sansFaibles is empty. In that case the two
                // summary rows disappear, even if jours carries cost and revenue.
                if (pire != null && meilleur != null) {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        PetitChiffre("Moyenne", texteMasse(pctMoyen), couleurValeur = couleurMasse(pctMoyen, cible), modifier = Modifier.weight(1f))
                        PetitChiffre("Le meilleur", texteMasse(meilleur.second), court(meilleur.first), couleurValeur = couleurMasse(meilleur.second, cible), modifier = Modifier.weight(1f))
                        PetitChiffre("Le pire", texteMasse(pire.second), court(pire.first), couleurValeur = couleurMasse(pire.second, cible), modifier = Modifier.weight(1f))
                    }
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        PetitChiffre("Personnel", euros(coutPers), modifier = Modifier.weight(1f))
                        // Revenue is summed before tax. This tile scales it by TVA.facteur and
                        // rounds it to a whole number before formatting.
                        PetitChiffre("CA TTC", euros(Math.round(caHT * TVA.facteur).toInt()), modifier = Modifier.weight(1f))
                    }
                }

                // Planning de la période en cours
                if (pret && enCoursOuFutur && rid != null) {
                    // Only the first entry in plans is used. In week mode it must hold a "semaine"
                    // entry; if that entry is absent, nothing is shown and the month branch is not
                    // used instead.
                    val planJ = plans.value.firstOrNull()
                    if (semaine && planJ?.o("semaine") != null) {
                        TablePlanning(planJ)
                    } else if (!semaine) {
                        // Month mode reads the separate planMois state and shows only its "total"
                        // entry, labelled with the period title.
                        planMois.value?.let { mois ->
                            val tot = mois.o("total")
                            if (tot != null) TotalMoisPlanning(tot, titre)
                        }
                    }
                }

                // Régularité par jour de la semaine (mois seulement)
                val regStats = (0..6).mapNotNull { d ->
                    val deuxd = jours.filter {
                        try {
                            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so
                            // subtracting 1 matches d in 0..6. A missing or malformed "date" makes
                            // parse throw, and that day is left out.
                            LocalDate.parse(it.optString("date")).dayOfWeek.value - 1 == d
                        } catch (e: Exception) {
                            false
                        }
                    }
                    // Weekdays for which pctMS returns null are dropped. The others are capped at
                    // 80.0, so 95.3 becomes 80.0.
                    pctMS(deuxd)?.let { d to min(it, 80.0) }
                }
                // regStats is computed in week mode too, but the card is shown only for a month.
                // It also needs at least three weekdays that have a value.
                if (!semaine && regStats.size >= 3) {
                    Carte { DetailMasseParJourCarte(regStats, jours, cible, choixSemaine, pct) }
                }
            }
        }
    }
}
