/*
 * Renders the body of a statistics card in Compose: a metric selector, then either the ContenuMS
 * view when msActif is set or, otherwise, the headline figure, its comparison with a reference
 * period, a chart and a detail panel for the selected bar. All inputs arrive precomputed through
 * the constructor, and user actions write only to the MutableState holders passed in (metric,
 * masse, live data, CA masking, selection). The comparison is built once as a six-element list and
 * read back by position in the comparison row, so the order of its entries must stay in step with
 * those casts.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

/**
 * Holds one snapshot of the card's inputs: read-only values for the current period, its reference
 * period and the ms view, plus MutableState holders that the UI reads and writes.
 */
internal class StatistiquesCarteContent(
    private val msActif: Boolean,
    private val metriqueChoisie: Metrique,
    private val msFaits: List<JSONObject>,
    private val msJours: List<JSONObject>,
    private val msP: Double?,
    private val msPa: Double?,
    private val msCible: Double,
    private val msEnCours: Boolean,
    private val refAnnee: Boolean,
    private val statsModele: StatsModele,
    private val total: ServiceStat,
    private val totalAvant: ServiceStat,
    private val refJours: List<Journee>,
    private val refDebut: LocalDate?,
    private val rid: String?,
    private val parSemaine: Boolean,
    private val barresActuelles: List<Barre>,
    private val aDuCA: Boolean,
    private val metriqueState: MutableState<Metrique>,
    private val masseState: MutableState<JSONObject?>,
    private val directAujState: MutableState<JSONObject?>,
    private val caMasqueState: MutableState<Boolean>,
    private val selectionState: MutableState<LocalDate?>
) {
    /**
     * Draws the card content inside the caller's column. The metric selector is shown in both
     * modes, then msActif chooses between ContenuMS and the regular metric view.
     */
    @Composable
    operator fun invoke(carte: ColumnScope) {
        // The ms entry is always left out, and ca is kept only when aDuCA is true. Each option
        // pairs the enum name, used as the key, with its short label.
        val opts = Metrique.values()
            .filter { (it != Metrique.ca || aDuCA) && it != Metrique.ms }
            .map { it.name to it.court }
        // In ms mode the selected key is "ms", which is not among the options built above. Tapping
        // a segment stores the enum value whose name matches the tapped key, via valueOf.
        val modeSel = if (msActif) "ms" else metriqueChoisie.name
        Segments(opts, modeSel, { metriqueState.value = Metrique.valueOf(it) })
        Spacer(Modifier.height(14.dp))
        if (!msActif) {
            // Future period: show the estimate (real days + forecast) instead of the actual total
            val futSeg = statsModele.futur && metriqueChoisie != Metrique.attente
            // The estimate is a new ServiceStat that receives total and then the summed forecast
            // through ajouter, so total itself stays as the actual figure.
            val totVal = if (futSeg)
                ServiceStat()
                    .also { it.ajouter(total) }
                    .also { it.ajouter(statsModele.prevision.somme()) }
            else total
            // Last year's sum over the same days. It is the baseline for the future estimate's
            // delta and for its explanation text.
            val anVal = statsModele.annee.somme()
            val valA = totalAvant.valeur(metriqueChoisie)
            // A comparison is allowed only outside a future estimate, when total and totalAvant
            // are comparable, for CA only if the reference had CA recorded, and when the reference
            // has a value.
            val comparerA = !futSeg
                && total.comparable(totalAvant)
                && (metriqueChoisie != Metrique.ca || totalAvant.caComparable())
                && valA != null
            // [reference title, reference text, current title, current text, current value, reference value]
            val comparaison: List<Any?>? = if (futSeg) {
                null
            } else {
                // A month-wide reference applies only to monthly periods and not to attente. With
                // refAnnee it is last year's same month; otherwise it is the summed previous
                // period, or null when that period has no days.
                val compareRef = if (statsModele.periode == "mois" && metriqueChoisie != Metrique.attente) {
                    if (refAnnee) statsModele.anneeMois?.valeur(metriqueChoisie)
                    else if (statsModele.avant.isEmpty()) null
                    else statsModele.avant.somme().valeur(metriqueChoisie)
                } else null
                // Label for the reference month: the month one year before the period start, or
                // the start of the previous period.
                val axe = if (refAnnee) titreMois(statsModele.bornes.first.minusYears(1L)) else titreMois(statsModele.bornesAvant.first)
                if (compareRef != null) {
                    // For an ongoing month with forecasts, the projected end of month (actual plus
                    // forecast) is compared instead of the partial total.
                    val prev = if (statsModele.prevision.isNotEmpty() && statsModele.enCours)
                        ServiceStat()
                            .also { it.ajouter(total) }
                            .also { it.ajouter(statsModele.prevision.somme()) }
                            .valeur(metriqueChoisie)
                    else null
                    // An ongoing month without a forecast yields null here, so no comparison box
                    // is shown and the comparerA branch is not tried either. A finished month uses
                    // its actual total.
                    val vMois = prev ?: (if (statsModele.enCours) null else total.valeur(metriqueChoisie))
                    if (vMois != null) {
                        listOf(
                            axe,
                            compareRef.texte(metriqueChoisie),
                            if (prev != null) "Fin de mois prévue" else titreMois(statsModele.bornes.first),
                            vMois.texte(metriqueChoisie),
                            vMois,
                            compareRef
                        )
                    } else null
                } else if (comparerA) {
                    // Label of the reference: last year, or a wording chosen by period type. Any
                    // period other than jour, semaine or mois is labelled as the three previous
                    // months.
                    val anPrec = if (refAnnee) "L'an dernier" else when (statsModele.periode) {
                        "jour" -> "La semaine dernière"
                        "semaine" -> "La semaine d'avant"
                        "mois" -> titreMois(statsModele.bornesAvant.first)
                        else -> "Les 3 mois d'avant"
                    }
                    // An ongoing day is compared with a whole reference day, while an ongoing
                    // longer period is compared over the same days; the suffix tells the user
                    // which.
                    val precision = if (statsModele.periode == "jour" && statsModele.enCours) " · journée entière"
                    else if (statsModele.enCours) " · mêmes jours" else ""
                    val vActuel = total.valeur(metriqueChoisie)
                    if (vActuel != null) {
                        listOf(
                            anPrec + precision,
                            valA!!.texte(metriqueChoisie),
                            if (statsModele.enCours) "Maintenant" else statsModele.titre,
                            vActuel.texte(metriqueChoisie),
                            vActuel,
                            valA
                        )
                    } else null
                } else null
            }
            // When true, the CA figures are passed to flouCA. This happens when the user chose to
            // mask CA, except while the period is the ongoing day.
            val showCa = caMasqueState.value && (statsModele.periode != "jour" || !statsModele.enCours)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1.0f)) {
                    // The title adds " prévu" for an estimate and a channel suffix unless the
                    // metric is attente. It turns orange whenever a channel filter is active.
                    Text(
                        metriqueChoisie.titre + (if (futSeg) " prévu" else "") +
                            (if (metriqueChoisie != Metrique.attente && statsModele.canal != "tout")
                                (if (statsModele.canal == "hors") " · hors livraison" else " · livraison seule")
                            else ""),
                        color = if (statsModele.canal != "tout" && metriqueChoisie != Metrique.attente) Palette.orange else KP.gris,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The mask toggle exists only for the CA metric. It is a 44dp touch target with
                // 10dp padding around the icon.
                if (metriqueChoisie == Metrique.ca) {
                    Icon(
                        if (caMasqueState.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        if (caMasqueState.value) "Afficher le chiffre d'affaires" else "Masquer le chiffre d'affaires",
                        Modifier.size(44.dp).clickable {
                            caMasqueState.value = !caMasqueState.value
                            // The toggle is written to preferences with apply, which saves
                            // asynchronously, so the choice is kept for later launches.
                            Api.prefs.edit().putBoolean("caMasque", caMasqueState.value).apply()
                        }.padding(10.dp),
                        tint = if (caMasqueState.value) Palette.bleu else KP.gris
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The headline shows the estimate when futSeg is set, otherwise the actual total,
                // and a dash when the metric has no value.
                ChiffreAnime(totVal.valeur(metriqueChoisie)?.texte(metriqueChoisie) ?: "—") { texte ->
                    Text(
                        texte,
                        Modifier.flouCA(showCa && metriqueChoisie == Metrique.ca),
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                // At most one delta sits next to the headline: against last year for an estimate,
                // or against totalAvant when there is no comparison box. When the box exists, it
                // carries its own delta instead.
                if (futSeg) {
                    Delta(totVal.valeur(metriqueChoisie), anVal.valeur(metriqueChoisie))
                } else if (comparaison == null) {
                    // The reference becomes null when the totals are not comparable or CA was not
                    // yet recorded then, so Delta gets no baseline.
                    Delta(
                        total.valeur(metriqueChoisie),
                        if (total.comparable(totalAvant) && (metriqueChoisie != Metrique.ca || totalAvant.caComparable()))
                            totalAvant.valeur(metriqueChoisie)
                        else null,
                        metriqueChoisie == Metrique.attente
                    )
                }
            }
            if (metriqueChoisie == Metrique.ca) {
                // The amount excluding tax is derived by TVA.ht from the displayed total's cents.
                // It is omitted entirely when CA is unknown.
                totVal.caCentimes?.let {
                    Text(
                        TVA.ht(it),
                        Modifier.flouCA(showCa),
                        color = KP.gris,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Lower-case wording for the reference, reused in the explanation sentences; a month
            // name is lower-cased with Locale.ROOT.
            val refTexte = if (refAnnee) {
                if (statsModele.periode == "jour") "l'an dernier (même jour de la semaine)"
                else "l'an dernier (mêmes jours de la semaine)"
            } else when (statsModele.periode) {
                "jour" -> "la semaine dernière (même jour)"
                "semaine" -> "la semaine d'avant"
                "mois" -> titreMois(statsModele.bornesAvant.first).lowercase(Locale.ROOT)
                else -> "les 3 mois d'avant"
            }
            // The six entries are read by position: 0 and 1 describe the reference, 2 and 3 the
            // current period, and 4 and 5 are the numbers passed to Delta.
            if (comparaison != null) {
                Row(
                    Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(KP.fond)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            comparaison[0] as String,
                            color = KP.gris,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Text(
                            comparaison[1] as String,
                            Modifier.flouCA(showCa && metriqueChoisie == Metrique.ca),
                            color = KP.gris,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                    }
                    Text("→", color = KP.gris.copy(alpha = 0.6f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Column(Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            comparaison[2] as String,
                            color = KP.gris,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Text(
                            comparaison[3] as String,
                            Modifier.flouCA(showCa && metriqueChoisie == Metrique.ca),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                    }
                    // Entries 4 and 5 are the current and reference values, in the same order as
                    // the headline Delta calls.
                    Delta(comparaison[4] as Double, comparaison[5] as Double, metriqueChoisie == Metrique.attente)
                }
            }
            if (comparaison == null) {
                // Without a comparison box, one sentence explains the figure, and the first
                // matching case wins. Example: "les 3 mois d'avant" starts with "les ", so drop(4)
                // gives "comparé aux 3 mois d'avant", while "la semaine d'avant" gives "comparé à
                // la semaine d'avant".
                val explication = if (futSeg) {
                    "estimé jour par jour · comparé aux mêmes jours de l'an dernier (" +
                        (anVal.valeur(metriqueChoisie)?.texte(metriqueChoisie) ?: "—") + ")"
                } else if (!total.comparable(totalAvant)) {
                    "pas de comparaison : pas assez de données sur $refTexte"
                } else if (metriqueChoisie == Metrique.ca && !totalAvant.caComparable()) {
                    "pas de comparaison : le chiffre d'affaires n'était pas encore enregistré sur $refTexte"
                } else if (statsModele.periode == "jour") {
                    "comparé à $refTexte" + (if (statsModele.enCours) " · journée en cours face à une journée entière" else "")
                } else {
                    "comparé " + (if (refTexte.startsWith("les ")) "aux ${refTexte.drop(4)}" else "à $refTexte") +
                        (if (statsModele.enCours && !refAnnee) " (mêmes jours)" else "")
                }
                Text(explication, color = KP.gris, fontSize = 13.sp)
            }
            if (metriqueChoisie == Metrique.ca) {
                // Delivery split of the current days. The reference days are first cut to the same
                // point by jusquAuMemeJour, and refDebut must be non-null whenever CA is shown, or
                // !! throws.
                val actuel = caLiv(statsModele.jours)
                val reference = caLiv(jusquAuMemeJour(statsModele, refJours, refDebut!!))
                // Shown only if some current day carries a delivery figure and either period has
                // delivery turnover. The non-delivery amount is the total minus delivery; the
                // reference only feeds this condition.
                if (actuel.third && (actuel.second > 0 || reference.second > 0)) {
                    Text(
                        "dont livraison " + euros(actuel.second) + " · hors livraison " + euros(actuel.first - actuel.second),
                        color = KP.gris,
                        fontSize = 13.sp
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Empty state when there are no real days and no forecast to draw. Forecasts count
            // only for metrics other than attente.
            if (statsModele.jours.isEmpty() && (statsModele.prevision.isEmpty() || metriqueChoisie == Metrique.attente)) {
                Text(
                    if (statsModele.charge) "Chargement…"
                    else if (statsModele.futur) "Pas d'estimation possible : pas assez de ventes enregistrées."
                    else "Pas de donnée sur cette période.",
                    Modifier.padding(vertical = 50.dp),
                    color = KP.gris
                )
            } else if (statsModele.periode != "jour" || metriqueChoisie == Metrique.attente || statsModele.source == null) {
                // The period chart is used in every case except a single day with a source and a
                // non-attente metric, which gets GraphiqueJournee below.
                LignePeriode(
                    (if (parSemaine) "Semaine par semaine"
                    else if (statsModele.periode == "jour") "Le jour choisi"
                    else "Jour par jour") + " · " + statsModele.periodeLongue
                )
                Spacer(Modifier.height(6.dp))
                // The whole chart goes through flouCA under the same rule as the headline figure.
                Box(Modifier.flouCA(showCa && metriqueChoisie == Metrique.ca)) {
                    GraphiquePrincipal(
                        statsModele,
                        barresActuelles,
                        parSemaine,
                        metriqueChoisie,
                        selectionState.value,
                        { selectionState.value = it }
                    )
                }
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (metriqueChoisie != Metrique.attente) {
                        Carre(Palette.midi, "Midi")
                        Carre(Palette.soir, "Soir")
                    } else {
                        Carre(Palette.vert, "Bien")
                        Carre(Palette.orange, "Limite")
                        Carre(Palette.rouge, "Trop long")
                    }
                    // The light forecast swatch is added only when forecast days exist for a
                    // metric other than attente.
                    if (metriqueChoisie != Metrique.attente && statsModele.prevision.isNotEmpty()) {
                        Carre(Palette.midi.copy(alpha = 0.3f), "Prévision (clair)")
                    }
                }
                // All selectable dates (actual bars and forecast days) in order, for the detail arrows
                val dates = (barresActuelles.map { it.debut } + statsModele.prevision.map { it.date }).sorted()
                // voisin moves by an offset through the sorted dates. It returns null when the
                // selection is not in the list or the step leaves it. Example: with dates d1, d2,
                // d3 and d3 selected, voisin(1) looks at index 3, getOrNull returns null and the
                // forward arrow is disabled.
                val indexOf = dates.indexOf(selectionState.value)
                val voisin: (Int) -> LocalDate? = { ecart -> if (indexOf < 0) null else dates.getOrNull(indexOf + ecart) }
                // A selected date is matched against real bars first, then against forecast days.
                // If neither matches, no detail is shown.
                val barre = barresActuelles.firstOrNull { it.debut == selectionState.value }
                if (barre == null) {
                    val journee = statsModele.prevision.firstOrNull { it.date == selectionState.value }
                    if (journee != null) {
                        // The callbacks move to a neighbour, tell whether that neighbour exists,
                        // and clear the selection.
                        DetailJours(
                            jourLongStat(journee.date) + " · prévu",
                            listOf(journee),
                            statsModele.objectif,
                            statsModele.orange,
                            journee.estimation,
                            { selectionState.value = voisin(it) },
                            { voisin(it) != null },
                            { selectionState.value = null }
                        )
                    }
                } else {
                    val totalBarre = barre.total
                    Column(
                        Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(KP.fond)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            FlecheDetail(-1, voisin(-1) != null, { selectionState.value = voisin(it) })
                            Text(
                                if (parSemaine) "Semaine du " + court(barre.debut) else jourLongStat(barre.debut),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            FlecheDetail(1, voisin(1) != null, { selectionState.value = voisin(it) })
                            Spacer(Modifier.weight(1.0f))
                            Icon(
                                Icons.Filled.Cancel,
                                "Fermer le détail",
                                Modifier.clickable { selectionState.value = null },
                                tint = KP.gris
                            )
                        }
                        Row {
                            // CA in the detail is masked when the user hides CA, except for a
                            // daily bar on today's service day.
                            Chiffre(
                                "CA",
                                totalBarre.caCentimes?.let { euros(it) } ?: "—",
                                Modifier.weight(1.0f).flouCA(
                                    caMasqueState.value && (parSemaine || barre.debut != jourServiceStat())
                                )
                            )
                            Chiffre("Commandes", totalBarre.commandes.toString(), Modifier.weight(1.0f))
                            Chiffre(
                                "Attente",
                                totalBarre.attente?.let { minutesSecondes(it) } ?: "—",
                                Modifier.weight(1.0f),
                                totalBarre.attente?.let { Palette.moyenneAttente(it, statsModele.objectif, statsModele.orange) }
                            )
                        }
                        // The midi/soir split appears only when both services had orders, with the
                        // same masking rule as the CA figure.
                        if (barre.midi.commandes > 0 && barre.soir.commandes > 0) {
                            // Today's figures stay visible even when the turnover is hidden
                            val masque = caMasqueState.value && (parSemaine || barre.debut != jourServiceStat())
                            LigneService("Midi", Palette.midi, barre.midi, masque)
                            LigneService("Soir", Palette.soir, barre.soir, masque)
                        }
                        // Live figures appear only on today's service day in daily mode, and only
                        // once directAujState holds data. A missing aujourdhui block falls back to
                        // 0 for both the amount and the count.
                        if (!parSemaine && barre.debut == jourServiceStat()) {
                            val direct = directAujState.value
                            if (direct != null) {
                                val aujourdhui = direct.o("aujourdhui")
                                HorizontalDivider(color = KP.trait)
                                val caDirect = euros(aujourdhui?.optInt("ca") ?: 0)
                                val nDirect = aujourdhui?.optInt("n") ?: 0
                                // The update time is appended only when a value exists for maj;
                                // otherwise the suffix is empty.
                                val maj = direct.d("maj")?.let { " · à " + heureDe(it) } ?: ""
                                Text(
                                    "En direct : " + caDirect + " · " + nDirect + " commandes" + maj,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            } else {
                // This path needs a non-null rid, or !! throws.
                GraphiqueJournee(
                    rid!!,
                    statsModele.bornes.first,
                    metriqueChoisie == Metrique.commandes,
                    statsModele.canal != "tout"
                )
            }
            // First day in list order that has recorded CA. If it falls after the period start, a
            // note says the earlier days have no CA.
            val debutCA = statsModele.jours.firstOrNull { it.total.caCentimes != null }?.date
            if (debutCA != null) {
                if (metriqueChoisie == Metrique.ca && debutCA > statsModele.bornes.first) {
                    Text(
                        "Le chiffre d'affaires est enregistré depuis le " + court(debutCA) + " : les jours d'avant n'en ont pas.",
                        Modifier.padding(top = 6.dp),
                        color = KP.gris,
                        fontSize = 12.sp
                    )
                }
            }
        } else {
            // The ms view needs masseState to hold a value, or !! throws. It also reuses
            // statsModele and the current live data.
            ContenuMS(
                masseState.value!!,
                msFaits,
                msJours,
                msP,
                msPa,
                msCible,
                msEnCours,
                refAnnee,
                statsModele,
                directAujState.value
            )
        }
    }

    // Total turnover, delivery turnover, and whether any day has delivery data
    private fun caLiv(jours: List<Journee>): Triple<Int, Int, Boolean> {
        var ca = 0
        var livraison = 0
        var aLivraison = false
        // Days without CA add 0. Days without a delivery figure add nothing and leave the flag
        // unchanged. Example: days (1000, 300) and (null, null) give Triple(1000, 300, true).
        for (journee in jours) {
            ca += journee.total.caCentimes ?: 0
            val livCentimes = journee.livCentimes
            if (livCentimes != null) {
                livraison += livCentimes
                aLivraison = true
            }
        }
        return Triple(ca, livraison, aLivraison)
    }
}
