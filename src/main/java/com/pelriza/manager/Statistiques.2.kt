package com.pelriza.manager

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

@Composable
fun StatistiquesView(restaurant: JSONObject, list: List<JSONObject> = emptyList()) {
    var caMasque by remember { mutableStateOf(Api.prefs.getBoolean("caMasque", false)) }
    val id = restaurant.optString("id")
    // A new model is created when the restaurant changes.
    val modele = remember(id) { StatsModele() }
    var metrique by remember { mutableStateOf(Metrique.ca) }
    var jourDirect by remember { mutableStateOf<LocalDate?>(null) }
    var detail by remember { mutableStateOf<String?>(null) }
    var afficherPertes by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(id, modele.periode) {
        jourDirect = null
        modele.charger(id)
    }
    LaunchedEffect(modele.canal) {
        jourDirect = null
        modele.charger(id)
    }
    LaunchedEffect(id, modele.periode, modele.repere) { modele.chargerRepartition(id) }

    // Ne garde de la période comparée que les jours déjà écoulés dans la période en cours
    fun jusquAuMemeJour(jours: List<Journee>, debut: LocalDate): List<Journee> {
        if (!modele.enCours) return jours
        // A day starts at 05:00 here: at 02:00 on the 10th, the date used is still the 9th. The
        // count is the number of days from the period start to that date.
        val ecoules = ChronoUnit.DAYS.between(modele.bornes.first, LocalDateTime.now().minusHours(5).toLocalDate())
        // Keeps the compared days up to the same offset, inclusive: a period that started Monday,
        // viewed on Wednesday, gives 2, so the compared days kept are its first three.
        return jours.filter { !it.date.isAfter(debut.plusDays(ecoules)) }
    }

    val stat = somme(modele.jours)
    // 364 days is exactly 52 weeks, so each day is compared with the same weekday a year earlier.
    val debutAnDernier = modele.bornes.first.minusDays(364)
    var comparaison by remember { mutableStateOf(Api.prefs.getString("statsComparaison", "an") ?: "an") }
    val compareAn = comparaison == "an"
    val joursCompares = if (compareAn) modele.annee else modele.avant
    val debutCompare = if (!compareAn) modele.bornesAvant.first else debutAnDernier
    val statCompare = somme(jusquAuMemeJour(joursCompares, debutCompare))
    val avecCa = stat.caCentimes != null || somme(modele.prevision).caCentimes != null
    // The ms metric is drawn by its own chart, so the cells and rankings fall back to revenue.
    val metriqueDeBase = if (metrique == Metrique.ms) Metrique.ca else metrique
    // Sans chiffre d'affaires, on se rabat sur le nombre de commandes
    val metriqueAffichee = if (!avecCa && metriqueDeBase == Metrique.ca) Metrique.commandes else metriqueDeBase

    var indice by remember { mutableStateOf<JSONObject?>(null) }
    var joursAvant by remember { mutableStateOf(emptyList<JSONObject>()) }
    val debutAvant = if (compareAn) modele.bornes.first.minusDays(364) else modele.bornesAvant.first
    val finAvant = if (compareAn) modele.bornes.second.minusDays(364) else modele.bornesAvant.second
    // debutAvant is a key, so switching between last year and the previous period reloads the
    // compared days.
    LaunchedEffect(id, modele.bornes, debutAvant) {
        indice = modele.indiceMasse(id)
        joursAvant = modele.masseEntre(id, debutAvant, finAvant)
    }
    val joursIndice = indice?.a("jours").objets()
    val avecJours = indice?.has("jours") == true
    val jour = indice?.s("jour") ?: ""
    // Le jour en cours n'est pas terminé : il est exclu du pourcentage
    val aujourdhuiPartiel = modele.enCours && indice?.b("jourTermine") != true && joursIndice.any { it.s("date") == jour }
    // Keeps only the days strictly before the current day, comparing the date texts.
    val joursComplets = if (aujourdhuiPartiel) joursIndice.filter { (it.s("date") ?: "") < jour } else joursIndice
    // With no complete day yet, such as on the first day of a period, the partial day is used
    // rather than nothing.
    val pctCourant = pctMS(joursComplets) ?: pctMS(joursIndice)
    // While the period is running, the compared period is cut to as many days as were counted
    // complete, and at least one. With 3 complete days, only the first 3 compared days are used.
    val pctAvant = pctMS(if (modele.enCours) joursAvant.take(maxOf(1, joursComplets.size)) else joursAvant)
    // With no index, or a null target, the target is 18.0.
    val cible = indice.let { if (it != null && !it.isNull("cible")) it.optDouble("cible") else 18.0 }
    var detailMasse by remember { mutableStateOf(false) }

    if (detailMasse) {
        val titre = modele.titre
        val libelleComparaison = if (compareAn) "l'an dernier" else when (modele.periode) {
            "jour" -> "la semaine dernière"
            "semaine" -> "la semaine d'avant"
            "mois" -> "le mois dernier"
            else -> "les 3 mois d'avant"
        }
        // The detail stops at whichever comes first: today (using the 05:00 day start) or the end
        // of the period.
        val limite = minOf(LocalDateTime.now().minusHours(5).toLocalDate(), modele.bornes.second)
        DetailMasse(joursIndice, pctCourant, pctAvant, cible, aujourdhuiPartiel, jour, titre, libelleComparaison, id, limite, modele.periode == "semaine") { detailMasse = false }
    }

    val graphiqueMasse = metrique == Metrique.ms && avecJours
    var direct by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(id, modele.enCours, jourDirect) {
        direct = if (modele.enCours) modele.direct(id, jourDirect) else null
    }

    // Sur un trimestre, les jours sont regroupés par semaine
    fun barres(trimestre: Boolean, jours: List<Journee>): List<List<Journee>> =
        if (trimestre) jours.chunked(7) else jours.map { listOf(it) }

    val trimestre = modele.periode == "trimestre"
    val barresJours = barres(trimestre, modele.jours)
    // Un glissement horizontal passe à la période précédente ou suivante
    val glisser = Modifier.pointerInput(id) {
        var cumul = 0f
        detectHorizontalDragGestures(
            onDragStart = { cumul = 0f },
            onDragEnd = {
                if (cumul > 0f) {
                    scope.launch {
                        modele.precedent(id)
                        // The chosen live day belonged to the previous period, so it is cleared.
                        jourDirect = null
                    }
                } else if (cumul < 0f && modele.suivantPossible) {
                    scope.launch {
                        modele.suivant(id)
                        jourDirect = null
                    }
                }
            }
        ) { _, ecart -> cumul += ecart }
    }

    Column(
        modifier = Modifier.fillMaxSize().then(glisser).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        val choixPeriode = @Composable { ChoixPeriode(modele) }
        val options = @Composable { OptionsComparaison(modele, compareAn, comparaison) { comparaison = it } }
        modele.message?.let { message ->
            MessageErreur(message)
        }
        val selecteurs = @Composable {
            choixPeriode()
            options()
        }
        val restaurantsGeres = list.filter { it.s("role") == "manager" || it.s("role") == "gerant" }
        var directTous by remember { mutableStateOf(Api.prefs.getBoolean("directTous", false)) }
        // Days back to the comparable day. Every value is a whole number of weeks (364, 7, 28,
        // 91), so the weekday always matches.
        val ecartJours = if (compareAn) 364 else when (modele.periode) {
            "jour" -> 7
            "semaine" -> 7
            "mois" -> 28
            else -> 91
        }
        if (restaurantsGeres.size > 1) {
            Segments(listOf("un" to "Ce restaurant", "tous" to "Tous les restaurants"), if (directTous) "tous" else "un") { valeur ->
                directTous = valeur == "tous"
                Api.prefs.edit().putBoolean("directTous", directTous).apply()
            }
            if (directTous) DirectTous(restaurantsGeres, ecartJours)
        }
        // When the source is known to be absent, only the selectors and the missing-register card
        // are shown.
        if (modele.sourceConnue && modele.source == null) {
            selecteurs()
            Carte { CaisseAbsente(restaurant, scope, modele, id) }
        } else {
            // The single-restaurant live card is hidden only when "all" is chosen and there are
            // several managed restaurants.
            if (!directTous || restaurantsGeres.size <= 1) CarteDirect(id, ecartJours, restaurant.s("ecranUrl"))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                choixPeriode()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        scope.launch {
                            modele.precedent(id)
                            jourDirect = null
                        }
                    }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null) }
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(modele.titre, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    IconButton(onClick = {
                        scope.launch {
                            modele.suivant(id)
                            jourDirect = null
                        }
                    }, enabled = modele.suivantPossible) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                }
            }
            modele.source?.let { source ->
                if (source.b("historiqueComplet") == false) {
                    // take(10) keeps the date part before parsing. LocalDate.parse throws if that
                    // part is not an ISO date.
                    val depuis = source.s("historiqueDepuis")?.let { " : déjà depuis le " + court(LocalDate.parse(it.take(10))) } ?: "…"
                    Text(
                        "Récupération de l'historique de la caisse" + depuis + ". La comparaison à l'an dernier sera complète d'ici une quinzaine de minutes.",
                        color = KP.gris,
                        fontSize = 12.sp
                    )
                }
                if (source.s("statut") != "ok") {
                    source.s("message")?.let { Text("Caisse : $it", color = Palette.rouge, fontSize = 12.sp) }
                }
            }
            options()
            Carte {
                GraphiqueStats(
                    graphiqueMasse, metriqueAffichee, joursComplets, joursIndice, pctCourant, pctAvant, cible,
                    aujourdhuiPartiel, compareAn, modele, stat, statCompare, joursCompares, debutCompare, id,
                    trimestre, barresJours, avecCa, metrique, { metrique = it }, indice, direct, caMasque,
                    { jourDirect = it }
                )
            }
            // If the two periods cannot be compared, an empty ServiceStat is used as the
            // reference.
            val reference = if (!comparable(stat, statCompare)) ServiceStat() else statCompare

            var resumePertes by remember { mutableStateOf<JSONObject?>(null) }
            var pertes by remember { mutableStateOf(emptyList<JSONObject>()) }
            // Keyed on id only, so the losses list is not reloaded when the period changes.
            LaunchedEffect(id) { pertes = chargerPertes(id) }
            LaunchedEffect(id, modele.bornes, modele.bornesAvant) { resumePertes = modele.resumePertes(id) }

            fun pan(s: ServiceStat): Double? {
                // Average basket in currency units: 12345 centimes over 5 orders gives 24.69. It
                // is null when there is no revenue or no orders.
                val ca = s.caCentimes ?: return null
                return if (s.commandes > 0) ca / 100.0 / s.commandes else null
            }

            // Late orders as a percentage: 3 late out of 40 orders gives 7.5. It is null when
            // there are no orders.
            fun ret(s: ServiceStat): Double? =
                s.retards?.let { if (s.commandes > 0) it * 100.0 / s.commandes else null }

            val cellules = mutableListOf<@Composable (Modifier) -> Unit>()
            // The metric already shown on the chart is not repeated as a cell.
            if (metriqueAffichee != Metrique.commandes) cellules.add { m -> CelluleCommandes(m, stat, modele, reference) { detail = it } }
            if (metriqueAffichee != Metrique.ca) {
                stat.caCentimes?.let { ca -> cellules.add { m -> CelluleCa(m, ca, modele, caMasque, reference) { detail = it } } }
            }
            pan(stat)?.let { panier -> cellules.add { m -> CellulePanier(m, panier, reference) { detail = it } } }
            if (metriqueAffichee != Metrique.attente) cellules.add { m -> CelluleAttente(m, stat, modele, reference) { detail = it } }
            ret(stat)?.let { retards -> cellules.add { m -> CelluleRetards(m, retards, modele, reference) { detail = it } } }
            // Losses are shown only when estClient(id) is false.
            if (!estClient(id)) {
                resumePertes?.let { resume ->
                    val nb = resume.optInt("nb")
                    val sansPrix = resume.optInt("sansPrix")
                    cellules.add { m -> CellulePertes(m, resume, nb, sansPrix, pertes) { afficherPertes = true } }
                }
            }
            if (avecJours) cellules.add { m -> CelluleMasse(m, pctCourant, cible, pctAvant) { detailMasse = true } }
            // Cells go two to a row. Min intrinsic height together with fillMaxHeight keeps both
            // cells in a row the same height.
            cellules.chunked(2).forEach { rangee ->
                Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    rangee.forEach { cellule -> cellule(Modifier.weight(1f).fillMaxHeight()) }
                    // A spacer pads a lone last cell so it keeps half the width.
                    if (rangee.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("Sur toute la période", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            if (avecJours) {
                IndicesPeriodes(id, modele.objectif, cible, restaurant.s("role") == "manager")
            } else {
                val total = somme(modele.jours)
                val libellePeriode = when (modele.periode) {
                    "jour" -> "du jour"
                    "semaine" -> "de la semaine"
                    "mois" -> "du mois"
                    else -> "des 3 mois"
                }
                CarteIndice(total, modele.objectif, pctCourant, cible, libellePeriode, id, restaurant.s("role") == "manager")
            }
            if (modele.periode == "mois") {
                modele.jours.firstOrNull()?.date?.let { premierJour ->
                    CarteCalendrier(premierJour, modele.jours, modele.objectif, modele.orange, modele.fermetures)
                }
            }
            // The services card appears only when both lunch and dinner have orders in the period.
            if (modele.jours.any { it.midi.commandes > 0 } && modele.jours.any { it.soir.commandes > 0 }) CarteServices(modele, metriqueAffichee)
            modele.repartition?.let { repartition ->
                if (repartition.a("heures").objets().isNotEmpty()) CarteHeures(repartition, modele.periodeLongue)
                if (repartition.a("modes").objets().isNotEmpty()) CarteCanaux("Sur place, à emporter, livraison", repartition.a("modes").objets(), modele.periodeLongue)
                // The platform breakdown appears only when there is more than one source.
                if (repartition.a("sources").objets().size > 1) CarteCanaux("Par plateforme", repartition.a("sources").objets(), modele.periodeLongue)
            }
            // The weekday card needs at least 7 days and is skipped for a week view.
            if (modele.periode != "semaine" && modele.jours.size >= 7) CarteSemaine(modele, metriqueAffichee)
            if (modele.jours.isNotEmpty()) {
                val classement = modele.jours
                    .mapNotNull { journee -> valeur(journee.total, metriqueAffichee)?.let { journee to it } }
                    .sortedBy { if (metriqueAffichee == Metrique.attente) it.second else -it.second }
                Carte { Classement(metriqueAffichee, modele, classement) }
            }
        }
    }
    detail?.let { indicateur ->
        DetailIndicateur(indicateur, modele) { detail = null }
    }
    if (afficherPertes) PertesStatsDialogue(id) { afficherPertes = false }
}
