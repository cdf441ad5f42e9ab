/*
 * Builds the Compose screens for the reserve refill workflow: counting, the descent to fetch
 * stock, stock notes, refill statistics, and the crew member's home that hosts them.
 * ReserveServiceView owns the screen state, creates one ReserveModele per url, and loads the model
 * and a deliveries session once per url. It passes all of that to contenuService, which fills a
 * LazyColumn with either the after-refill summary or the Compter / Descendre / Stock tabs. Buttons
 * launch suspend calls on the screen's coroutine scope and write into shared MutableState holders,
 * so the list recomposes from the new values. EquipierAccueil chooses a restaurant and a tab, then
 * mounts the matching module view, including ReserveServiceView.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Segmented control: one equal-width tab per (key, label) option, the chosen key highlighted.
@Composable
fun Segments(options: List<Pair<String, String>>, choisi: String, choisir: (String) -> Unit) {
    // Each option gets weight(1f), so the tabs always split the width evenly, however long their
    // labels are.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KP.carte).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A tap reports the option key, not its label; callers compare and store keys
        // (StatsRemplissageCarte turns "0".."2" back into an Int).
        options.forEach { (cle, label) ->
            val actif = cle == choisi
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                    .background(if (actif) KP.actifFond else KP.carte)
                    .clickable { choisir(cle) }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (actif) KP.texte else KP.gris, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

// Adds a keyed list item holding a titled block around the given content.
fun LazyListScope.section(titre: String?, cle: String, contenu: @Composable ColumnScope.() -> Unit) {
    // Keys must be unique across the whole LazyColumn, since Compose rejects duplicate item keys.
    // Callers therefore prefix zone and category names ("z-", "d-", "s-"), and those names must
    // themselves be unique within a tab.
    item(key = cle) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { BlocKP(titre) { contenu() } }
    }
}

// Contenu de la liste du service de réserve : écran « après remplissage » quand une fiche est
// ouverte, sinon les onglets comptage / descente / stock selon le mode courant.
private fun LazyListScope.contenuService(
    apresRemplissageVisible: Boolean,
    fiche: JSONObject?,
    modele: ReserveModele,
    lignes: List<Pair<String, JSONObject>>,
    etape: Int,
    verrouille: Boolean,
    filtre: String?,
    recherche: MutableState<String>,
    choisi: MutableState<String?>,
    quantite: MutableState<Int>,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    mode: MutableState<String>,
    descenteDetail: MutableState<Boolean>,
    descenteConfirmee: MutableState<Boolean>,
    extrasOuverts: MutableState<Boolean>,
    session: MutableState<JSONObject?>,
    libelle: String,
    articleChoisi: MutableState<Triple<String, String, String>?>,
    nav: Nav,
) {
    // The after-refill screen needs both the flag and the last refill record; if the record is
    // null, the normal tabs show even when the flag is set.
    if (apresRemplissageVisible && fiche != null) {
        modele.message?.let { message ->
            item { MessageErreur(message) }
        }
        // The product search offers counted line names plus the "autres" products. Duplicates are
        // allowed here because apresRemplissage applies distinct() before filtering.
        val noms = lignes.map { it.second.optString("name") }
        val autres = objets(modele.e?.let { a(it, "autres") }).map { it.optString("name") }
        apresRemplissage(
            modele, fiche, noms + autres,
            recherche.value, { recherche.value = it },
            choisi.value, {
                // Picking a product resets the quantity to 1, so a count left over from an earlier
                // pick is not reused.
                choisi.value = it
                quantite.value = 1
            },
            quantite.value, { quantite.value = maxOf(1, it) },
            { n, qte ->
                choisi.value = null
                // The selection is cleared at once, before ajouterLivraison finishes, so the
                // search field comes back without waiting for the network.
                scope.launch { ajouterLivraison(modele, n, qte) }
            },
            { index -> scope.launch { supprimerLivraison(modele, index) } },
            { ouvrirCompter(scope, envoiEnCours, mode, modele) },
        )
    } else {
        // The mode selector always comes first. The spinner below shows only while modele.e is
        // null and there is no message, so an error replaces it.
        item { EnteteModes(etape, mode) }
        modele.message?.let { message ->
            item { MessageErreur(message) }
        }
        if (modele.e == null && modele.message == null) {
            item { Chargement() }
        }
        val prevision = modele.e?.let { o(it, "prevision") }
        // The forecast card shows only on the Compter tab, and only when the forecast says ok and
        // carries an order count; the !! is safe because of that last test.
        if (prevision != null && b(prevision, "ok") == true && mode.value == "compter"
            && i(prevision, "commandesPrevues") != null
        ) {
            val commandesPrevues = i(prevision, "commandesPrevues")!!
            item { PrevisionCarte(prevision, commandesPrevues) }
        }
        when (mode.value) {
            "compter" -> {
                // An empty zone list counts as "no articles" only after modele.e has loaded.
                // During loading the zones are empty as well, and the chrono and validate blocks
                // are rendered.
                if (modele.e != null && modele.zones.isEmpty()) {
                    section(null, "vide") { AucuneZone() }
                } else {
                    // Each zone becomes one section keyed "z-" + its name, wrapping
                    // ReserveItemsSection built for that zone's items.
                    item(key = "chrono") { ChronoComptage(modele) }
                    for (zone in modele.zones) {
                        val articles = objets(a(zone, "items"))
                        section(zone.optString("nom"), "z-" + zone.optString("nom")) {
                            ReserveItemsSection(articles, modele, scope)(this)
                        }
                    }
                    section(null, "valider") { ValiderComptage(modele, scope, mode) }
                }
            }
            "descendre" -> {
                // La descente reste verrouillée tant que le comptage du jour n'est pas daté.
                val compteAt = modele.e?.let { o(it, "jour") }?.let { o(it, "compte") }?.let { d(it, "at") }
                // While modele.e is still null, compteAt is null too, but the lock is not shown;
                // the descent sections render from whatever the model holds.
                if (modele.e != null && compteAt == null) {
                    section(null, "verrou") { DescenteVerrouillee(mode) }
                } else {
                    section(null, "descente") {
                        with(ReserveServiceSection(modele, verrouille, descenteDetail, descenteConfirmee)) { Content() }
                    }
                    // "Rien à descendre" shows only before anyone has gone down (etape 0) and when
                    // not everything is already monté. It shows when every line has qty 0 or is
                    // monté, which includes the case of no lines at all, since all() on an empty
                    // list is true.
                    if (etape == 0 && !verrouille) {
                        if (lignes.all {
                                val etat = modele.etat(it.second)
                                etat.qty == 0 || etat.monte
                            }
                        ) {
                            item { RienADescendre() }
                        }
                    }
                    // Only items with a positive quantity get a descent section, and zones with
                    // none are skipped. For example, a zone with three items at qty 0, 2 and 0
                    // shows just the one with 2.
                    for (zone in modele.zones) {
                        val aDescendre = objets(a(zone, "items")).filter { modele.etat(it).qty > 0 }
                        if (aDescendre.isNotEmpty()) {
                            section(zone.optString("nom"), "d-" + zone.optString("nom")) {
                                with(ReserveServiceItems(aDescendre, modele, scope)) { invoke() }
                            }
                        }
                    }
                    // Extras stay listed while they still have a quantity or are marked out of
                    // stock, so an indispo extra at qty 0 keeps its row and its "Il y en a"
                    // button.
                    val extras = modele.extras.filter {
                        (i(it.second, "qty") ?: 0) > 0 || b(it.second, "indispo") == true
                    }
                    section("Ramener en plus (pas dans le comptage)", "d-plus") {
                        ExtrasDescente(extras, modele, lignes, scope, extrasOuverts)
                    }
                }
                // A session with the gestion flag gets the full statistics card. Otherwise the
                // 30-day per-person list shows, but only if the model's suivi carries entries.
                val parPersonne = objets(modele.suivi?.let { a(it, "parPersonne") })
                val compte = session.value
                if (compte != null && b(compte, "gestion") == true) {
                    item(key = "stats-remplissage") { StatsRemplissageCarte(libelle) }
                } else if (parPersonne.isNotEmpty()) {
                    section("Par personne (30 jours)", "suivi-pp") { SuiviParPersonne(parPersonne) }
                }
                section("Suivi du remplissage", "suivi") { with(ReserveDescentesSection(modele)) { Content() } }
            }
            else -> {
                item { EnteteStock() }
                // A line belongs to "Articles de la fiche" when it has a non-empty "bas" value or
                // any "ref"; other lines are left out of the stock tab.
                val articlesFiche = lignes.filter {
                    !s(it.second, "bas").isNullOrEmpty() || s(it.second, "ref") != null
                }
                if (articlesFiche.isNotEmpty()) {
                    section("Articles de la fiche", "s-fiche") { with(ReserveFicheSection(articlesFiche, articleChoisi)) { Content() } }
                }
                val autres = objets(modele.e?.let { a(it, "autres") })
                // Categories come from each "autres" product's "cat", with "Autres" as the
                // fallback. The sorted set removes repeats and orders the sections alphabetically.
                for (categorie in autres.map { s(it, "cat") ?: "Autres" }.toSortedSet()) {
                    section(categorie, "s-" + categorie) { with(ReserveAutresSection(autres, categorie, articleChoisi)) { Content() } }
                }
                val compte = session.value
                // The week's deliveries need both a gestion session and a non-null filtre. A
                // delivery without cree_le counts as 0.0 and so always falls before the week
                // start.
                if ((compte != null && b(compte, "gestion") == true) && filtre != null) {
                    val debut = debutSemaine()
                    val livraisons = objets(a(compte, "livraisons")).filter { (d(it, "cree_le") ?: 0.0) >= debut }
                    section("Livraisons de la semaine", "s-liv") { ReserveServiceSemaineContent(livraisons, nav, filtre) }
                }
            }
        }
    }
}

/**
 * Leaves the after-refill screen and starts a fresh count. Raising the flag first hides the
 * summary on the next recomposition, before preremplir(false) runs in the background.
 */
private fun ouvrirCompter(
    scope: CoroutineScope,
    accueil: MutableState<Boolean>,
    onglet: MutableState<String>,
    modele: ReserveModele
) {
    // ReserveServiceView passes its forcerComptage state in this slot. Setting it true turns its
    // "apres" test false until terminerDescente resets it.
    accueil.value = true
    onglet.value = "compter"
    scope.launch { modele.preremplir(false) }
}

/** Lundi minuit de la semaine courante, en millisecondes. */
fun debutSemaine(): Double {
    // Calendar.getInstance uses the device's time zone and locale, so "Monday midnight" is local
    // time.
    val cal = Calendar.getInstance()
    cal.firstDayOfWeek = Calendar.MONDAY
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    // With the week starting on Monday, setting DAY_OF_WEEK moves within the current week. For
    // example, on Wednesday at 10:00 the result is Monday 00:00, two days earlier.
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    // If the set ever lands after now, one week is taken off, so the result is never in the
    // future.
    if (cal.timeInMillis > System.currentTimeMillis()) cal.add(Calendar.WEEK_OF_YEAR, -1)
    return cal.timeInMillis.toDouble()
}

/** Total de broches calcule d'une ligne de groupe, avec la note minimale d'aujourd'hui. */
@Composable
internal fun TotalKebab(modele: ReserveModele, zones: List<JSONObject>, groupeId: String) {
    // Only the zones whose "groupe" equals groupeId count toward this total.
    val broches = zones.filter { s(it, "groupe") == groupeId }
    // Each line adds qty × its "kg" (0 if missing), and lines marked indispo add nothing. For
    // example, 3 × 10 kg plus 2 × 15 kg gives 60 kg.
    val total = broches.sumOf { p -> val e = modele.etat(p); if (e.indispo) 0 else e.qty * (i(p, "kg") ?: 0) }
    // Minimum du jour : reglage kebab global, sinon minimum du groupe pour le jour de service (decale de 5 h).
    val cal = Calendar.getInstance().also { it.timeInMillis = System.currentTimeMillis() - 18_000_000L }
    // 18_000_000 ms is 5 hours, so before 05:00 the previous day still counts. DAY_OF_WEEK runs
    // from Sunday = 1 to Saturday = 7, giving keys "0" (Sunday) to "6" (Saturday). For example,
    // Monday at 03:00 becomes Sunday 22:00, key "0".
    val dow = (cal.get(Calendar.DAY_OF_WEEK) - 1).toString()
    val groupe = modele.e?.let { o(it, "fiche") }?.let { o(it, "groupes") }?.let { o(it, groupeId) }
    val kebab = modele.e?.let { o(it, "kebab") }
    // A global kebab minKg wins over the group's per-day minimum, and 0 applies when neither
    // exists. With a minimum of 0, any total reads as ok.
    val min = kebab?.let { i(it, "minKg") } ?: groupe?.let { o(it, "minKg") }?.let { i(it, dow) } ?: 0
    // The line is ok when the total reaches the minimum exactly. With 60 kg against 80 kg, the
    // line is orange and reads "il manque 20 kg".
    val ok = total >= min

    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (ok) Icons.Default.CheckCircle else Icons.Default.Warning, null, Modifier.size(18.dp), tint = if (ok) Palette.vert else Palette.orange)
        Spacer(Modifier.width(8.dp))
        Text(
            "Total " + (groupe?.let { s(it, "nom") } ?: "broches").lowercase() + " : " + total + " kg · minimum aujourd'hui " + min + " kg" + (if (ok) "" else " · il manque " + (min - total) + " kg"),
            color = if (ok) Palette.vert else Palette.orange,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A single descent line with three states. An active line shows the counter, "Monté" and "Pas de
 * reste". A monté line is grey and struck through, offering only "Annuler". An indispo line is red
 * and struck through, offering only "Il y en a". The callbacks only report taps; the caller
 * changes the state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LigneDescendre(nom: String, qty: Int, monte: Boolean,
    indispo: Boolean, montePar: String?, monter: () -> Unit, basculer: () -> Unit, quantite: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(nom, Modifier.weight(1f),
                color = if (monte) KP.gris else if (indispo) Palette.rouge else KP.texte,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textDecoration = if (monte || indispo) TextDecoration.LineThrough else null)
            Text("× $qty", color = if (monte) KP.gris else KP.texte, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        // État de la ligne : rupture, ou qui l'a monté.
        if (indispo) Text("EN RUPTURE : plus rien en bas · s'il y en a, touche « Il y en a »", color = Palette.rouge,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
        else if (monte && !montePar.isNullOrEmpty()) Text("monté par $montePar", color = KP.gris, fontSize = 12.sp)

        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Monté button turns grey once the line is monté, which marks it as the undo
            // action.
            val couleur = if (monte) KP.gris else Palette.vert
            // Le compteur n'apparaît que tant que la ligne est ni montée ni en rupture.
            if (!monte && !indispo) CompteurKP(qty, onChange = quantite)
            // No Monté button while the line is in rupture, so a line cannot be both monté and
            // indispo from this row.
            if (!indispo) Button(onClick = monter, colors = ButtonDefaults.buttonColors(containerColor = couleur),
                modifier = Modifier.heightIn(min = 48.dp)) {
                BigText(if (monte) "Annuler" else "Monté", color = Color.White)
            }
            // The rupture toggle hides once the line is monté; the user must press "Annuler" first
            // to flag it as missing.
            if (!monte) OutlinedButton(onClick = basculer, modifier = Modifier.heightIn(min = 48.dp)) {
                BigText(if (indispo) "Il y en a" else "Pas de reste", color = if (indispo) KP.texte else Palette.rouge)
            }
        }
    }
}

// Stock line: a clickable row showing a label, a value (or "plus rien" when out of stock) and an edit icon.
@Composable internal fun LigneStock(nom: String, detail: String?, rupture: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(nom, Modifier.weight(1f))
        // rupture takes priority over detail, and a null detail shows a dash.
        Text(if (rupture) "plus rien" else detail ?: "—", fontSize = 13.sp,
            color = if (rupture) Palette.rouge else KP.gris, fontWeight = if (rupture) FontWeight.Bold else FontWeight.Normal)
        Spacer(Modifier.width(8.dp))
        Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp), tint = Palette.bleu)
    }
}

// Bottom tab bar: one entry per tab, with an optional badge text per tab id.
@Composable
fun BarreBas(
    onglets: List<OngletDef>,
    actif: String,
    pastilles: Map<String, String> = emptyMap(),
    choisir: (String) -> Unit
) {
    Column {
        HorizontalDivider(color = KP.trait)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(KP.fond)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Each tab takes weight(1f), so every tab gets the same width whatever the number of
            // tabs.
            for (onglet in onglets) {
                val estActif = onglet.id == actif
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (estActif) KP.actifFond else KP.fond)
                        .clickable { choisir(onglet.id) }
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        Icon(
                            onglet.icone,
                            contentDescription = onglet.titre,
                            modifier = Modifier.size(24.dp),
                            tint = if (estActif) KP.texte else KP.gris
                        )
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(10.dp, (-6).dp)
                        ) {
                            // The badge is pinned to the icon's top-end corner and pushed 10 dp
                            // right and 6 dp up, outside the icon box. Its text comes from
                            // pastilles by tab id.
                            Pastille(pastilles[onglet.id] ?: "")
                        }
                    }
                    Text(
                        onglet.titre,
                        color = if (estActif) KP.texte else KP.gris,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped button whose background is the same colour at 14% opacity. The 32 dp minimum
 * height keeps it tappable even with small text.
 */
@Composable
internal fun PetitBoutonReserve(
    label: String,
    icon: ImageVector,
    couleur: Color,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(50))
            .background(couleur.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = couleur)
        Spacer(Modifier.width(5.dp))
        Text(label, color = couleur, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// The "Total" duration starts at the counting start when there is one, else at the descent start.
fun durees(d: JSONObject): List<Pair<String, Double>> {
    // optDouble yields NaN when "debut" or "fin" is missing. texteDuree then shows "0 s", because
    // NaN survives maxOf and floor, and NaN.toInt() is 0.
    val debut = d.optDouble("debut")
    val fin = d.optDouble("fin")
    val compteDebut = d.d("compteDebut")
    val compteFin = d.d("compteFin")
    // "Comptage" is listed only when both counting marks are present. For example, with
    // compteDebut 0, compteFin 300 000, debut 360 000 and fin 1 560 000, the list is Comptage 5
    // min, Descente 20 min, Total 26 min.
    return listOfNotNull(
        (if (compteDebut != null && compteFin != null) "Comptage" to (compteFin - compteDebut) else null),
        "Descente" to (fin - debut),
        "Total" to (fin - (compteDebut ?: debut))
    )
}

// Lists shown after a refill: its summary, the items added afterwards, and the button that starts a new count.
fun LazyListScope.apresRemplissage(
    m: ReserveModele,
    d: JSONObject,
    noms: List<String>,
    recherche: String,
    chercher: (String) -> Unit,
    choisi: String?,
    choisir: (String?) -> Unit,
    qty: Int,
    majQty: (Int) -> Unit,
    ajouter: (String, Int) -> Unit,
    retirer: (Int) -> Unit,
    nouveauComptage: () -> Unit,
) {
    // An empty "par" is treated like a missing one, so the text falls back to "Quelqu'un" and the
    // closing note drops the "par …" part.
    val par = d.s("par")?.takeIf { it.isNotEmpty() }
    section("Dernier remplissage", "apres-resume") {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The French "EEEE HH:mm" pattern gives the weekday name and time, and a missing
            // "debut" reads as epoch 0.
            Text("${par ?: "Quelqu'un"} est descendu " +
                    SimpleDateFormat("EEEE HH:mm", Locale.FRANCE).format(Date(d.optLong("debut"))),
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((nom, ms) in durees(d)) {
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(10.dp)) {
                        Text(nom, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(texteDuree(ms), fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    }
                }
            }
            // The plural "s" is added only for more than one product. Each product shows as "nom ×
            // qty", with qty 0 when absent.
            val remontes = objets(d.a("remontes"))
            if (remontes.isNotEmpty()) {
                Text("Remonté · ${remontes.size} produit" + (if (remontes.size > 1) "s" else ""),
                    color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(remontes.joinToString(", ") { it.optString("nom") + " × " + it.optInt("qty") },
                    fontSize = 14.sp)
            }
            // Products that were not brought up are shown in orange on one line, and omitted when
            // the list is empty.
            val oublies = objets(d.a("oublies"))
            if (oublies.isNotEmpty()) {
                Text("Pas remonté : " + oublies.joinToString(", ") { it.optString("nom") + " × " + it.optInt("qty") },
                    color = Palette.orange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // The positions in "ajouts" are what retirer receives. Removing an entry shifts the indexes of
    // those after it, so each tap must use the list as currently drawn.
    val aj = objets(d.a("ajouts"))
    section("Ajouté après (oublié)", "apres-ajouts") {
        if (aj.isEmpty()) {
            Text("Rien d'ajouté pour l'instant.", Modifier.padding(16.dp), color = KP.gris, fontSize = 14.sp)
        }
        aj.forEachIndexed { i, o ->
            if (i > 0) SeparateurKP(16)
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(o.optString("nom"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("  × ${o.optInt("qty")}", color = Palette.orange, fontSize = 16.sp,
                    fontWeight = FontWeight.Black)
                Spacer(Modifier.weight(1f))
                o.s("par")?.takeIf { it.isNotEmpty() }?.let {
                    Text("par $it  ", color = KP.gris, fontSize = 12.sp)
                }
                Icon(Icons.Filled.Close, "Retirer", Modifier.size(20.dp).clickable { retirer(i) }, tint = KP.gris)
            }
        }
        SeparateurKP(16)
        // The block shows either the quantity editor for the chosen product or the search field,
        // never both; choisir(null) goes back to the search.
        if (choisi != null) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(choisi, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1)
                    CompteurKP(qty) { majQty(it) }
                }
                Row {
                    TextButton(onClick = { choisir(null) }) { Text("Annuler") }
                    Spacer(Modifier.weight(1f))
                    // The button label follows the counter, and the tap sends the chosen name with
                    // the current qty. CompteurKP can reach 0, but majQty, as passed by
                    // contenuService, lifts it back to 1.
                    BoutonKP("Ajouter × $qty", Palette.orange) { ajouter(choisi, qty) }
                }
            }
        } else {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(recherche, chercher, Modifier.fillMaxWidth(),
                    placeholder = { Text("Chercher un produit") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true)
                // Case- and accent-insensitive match on product names
                val q = Regex("\\p{M}+").replace(
                    Normalizer.normalize(recherche.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD), "")
                // At least two characters, after trimming and accent stripping, are needed before
                // any suggestion appears.
                if (q.length >= 2) {
                    // Names are deduplicated, compared with accents removed, sorted by their raw
                    // strings, and cut to six. For example, "cre" matches "Crème" and "Sucre".
                    val trouves = noms.distinct().filter {
                        Regex("\\p{M}+").replace(
                            Normalizer.normalize(it.lowercase(Locale.ROOT), Normalizer.Form.NFD), "").contains(q)
                    }.sorted().take(6)
                    trouves.forEach { nom ->
                        Row(Modifier.fillMaxWidth().clickable { chercher(""); choisir(nom) }
                            .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.AddCircle, null, tint = Palette.orange)
                            Spacer(Modifier.width(8.dp))
                            Text(nom)
                        }
                    }
                    // This exact-match test lowercases but keeps accents. Typing "creme" therefore
                    // still offers to add "creme" as a new name next to "Crème".
                    if (trouves.none { it.lowercase(Locale.ROOT) == recherche.trim().lowercase(Locale.ROOT) }) {
                        Row(Modifier.fillMaxWidth().clickable {
                            val nom = recherche.trim()
                            chercher("")
                            choisir(nom)
                        }.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Add, null, tint = Palette.bleu)
                            Spacer(Modifier.width(8.dp))
                            Text("Ajouter « ${recherche.trim()} »", color = Palette.bleu)
                        }
                    }
                }
                // The deadline comes from "limite" when present; otherwise the fixed text "demain
                // 13:30" is shown.
                val jusqua = d.d("limite")?.let {
                    SimpleDateFormat("EEEE HH:mm", Locale.FRANCE).format(Date(it.toLong()))
                } ?: "demain 13:30"
                Text("Jusqu'à $jusqua. C'est noté comme oublié" + (par?.let { " par $it." } ?: "."),
                    color = KP.gris, fontSize = 12.sp)
            }
        }
    }
    item("apres-nouveau") {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            BoutonKP("Commencer un nouveau comptage") { nouveauComptage() }
        }
    }
}

/** Libellé d'une durée (en ms) : moins de 60 s → « XX s », sinon « XX min » / « Xh » / « XhYY min ». */
fun texteDuree(ms: Double): String {
    // Negative durations are clamped to 0, and the value is truncated to whole seconds. For
    // example, 45 000 gives "45 s", 125 000 gives "2 min", 3 600 000 gives "1h", and 3 900 000 (65
    // min) gives "1h05 min".
    val s = floor(maxOf(ms, 0.0) / 1000.0).toInt()
    if (s < 60) return "$s s"
    val m = s / 60
    if (m < 60) return "$m min"
    val h = m / 60
    val rm = m % 60
    // The leftover minutes are zero-padded to two digits, so 1 h 5 min reads "1h05 min" rather
    // than "1h5 min".
    return if (rm == 0) "${h}h" else "${h}h${"%02d".format(rm)} min"
}

/** Tuile compacte libellé + valeur. */
@Composable
private fun TuileRemp(
    label: String,
    valeur: String,
    couleur: Color,
    mod: Modifier,
    fond: Color = Color.Unspecified
) {
    // Color.Unspecified acts as "no colour given" and falls back to KP.fond; the full-screen
    // detail passes KP.carte to stand out from its own background.
    Column(
        mod.clip(RoundedCornerShape(10.dp)).background(if (fond == Color.Unspecified) KP.fond else fond)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(
            label, color = KP.gris, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
        )
        Text(
            valeur, color = couleur, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
        )
    }
}

/**
 * Carte « Remplissage de la réserve » du récapitulatif : sélecteur de période,
 * chiffres clés, détail par personne et fiche détaillée en plein écran.
 */
@Composable
fun StatsRemplissageCarte(url: String) {
    // periode indexes the three segments; choosing one changes the key of the LaunchedEffect
    // below, which reloads.
    var periode by remember { mutableStateOf(1) }     // 0 semaine · 1 mois · 2 mois dernier
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var ouvert by remember { mutableStateOf<JSONObject?>(null) }

    // The effect restarts on every url or period change, and Compose cancels the previous load, so
    // a slow old response cannot overwrite a newer one.
    LaunchedEffect(url, periode) {
        // Date du jour décalée de 5 h. Période : semaine du lundi à aujourd'hui,
        // mois courant du 1er à aujourd'hui, ou le mois précédent entier.
        val d = LocalDateTime.now().minusHours(5).toLocalDate()
        val du: LocalDate
        val au: LocalDate
        // For period 0, the week starts on Monday: on a Thursday, dayOfWeek.value is 4 and du is
        // three days back. Period 2 covers the whole previous month, from its first day to its
        // last (28 to 31 days).
        when (periode) {
            0 -> { du = d.minusDays((d.dayOfWeek.value - 1).toLong()); au = d }
            2 -> { du = d.withDayOfMonth(1).minusMonths(1); val fin = du.plusMonths(1).minusDays(1); au = fin }
            else -> { du = d.withDayOfMonth(1); au = d }
        }
        try {
            // Both dates go into the query as ISO-8601 strings, the default LocalDate.toString
            // format.
            val reponse = Api.tabletteLire(url, "reserve/stats.json?du=$du&au=$au")
            stats = JSONObject(reponse).o("stats")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { stats = stats }
    }

    val duree: (Double?) -> String = { ms -> ms?.let { texteDuree(it) } ?: "—" }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(KP.carte).padding(16.dp),
    ) {
        Text("Remplissage de la réserve", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Segments(
            listOf("0" to "Semaine", "1" to "Ce mois", "2" to "Mois dernier"),
            periode.toString(),
        ) { periode = it.toInt() }
        Spacer(Modifier.height(12.dp))
        val s = stats
        if (s == null) {
            CircularProgressIndicator(Modifier.size(22.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
        } else {
            val pct = s.i("sansOubli")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TuileRemp("Remplissages", s.optInt("fois").toString(), KP.texte, Modifier.weight(1f))
                TuileRemp("Temps moyen", duree(s.d("tempsMoyen")), KP.texte, Modifier.weight(1f))
                // Colour thresholds for "Sans oubli": 80 % and up is green, 60–79 orange, and
                // below 60 red. For example, 85 is green, 70 orange and 50 red.
                TuileRemp(
                    "Sans oubli",
                    pct?.let { "$it %" } ?: "—",
                    when { pct == null -> KP.gris; pct >= 80 -> Palette.vert; pct >= 60 -> Palette.orange; else -> Palette.rouge },
                    Modifier.weight(1f)
                )
            }
            val cm = s.d("comptageMoyen"); val dm = s.d("descenteMoyenne")
            if (cm != null || dm != null) {
                Text("Comptage ${duree(cm)} · descente ${duree(dm)} en moyenne", modifier = Modifier.padding(top = 8.dp), color = KP.gris, fontSize = 13.sp)
            }
            val equipe = s.a("equipe").objets()
            Spacer(Modifier.height(10.dp))
            if (equipe.isEmpty()) {
                Text("Aucun remplissage validé sur cette période.", color = KP.gris, fontSize = 14.sp)
            } else {
                // En-tête sur les mêmes largeurs fixes que les lignes.
                Row(Modifier.padding(horizontal = 12.dp)) {
                    Spacer(Modifier.weight(1f))
                    // The header widths of 44, 64 and 56 dp and the trailing 14 dp spacer mirror
                    // the fixed widths of the row cells and the chevron, so the columns line up.
                    listOf("Fois" to 44, "Temps" to 64, "Oublis" to 56).forEach { (t, w) ->
                        Text(t, modifier = Modifier.width(w.dp), color = KP.gris, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                    }
                    Spacer(Modifier.width(14.dp))
                }
                // Tapping a row stores that person's JSON in ouvert, which opens the full-screen
                // detail below; nothing else is fetched.
                equipe.forEach { p ->
                    val o = p.optInt("oublis")
                    Row(
                        Modifier.padding(top = 6.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KP.fond)
                            .clickable { ouvert = p }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(p.optString("par"), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
                        Text(p.optInt("fois").toString(), modifier = Modifier.width(44.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(duree(p.d("tempsMoyen")), modifier = Modifier.width(64.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // Zero oublis shows green, and any other count shows orange.
                        Text(o.toString(), modifier = Modifier.width(56.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Black, fontSize = 15.sp, color = if (o == 0) Palette.vert else Palette.orange)
                        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(14.dp), tint = KP.gris)
                    }
                }
            }
        }
    }
    // Détail d'une personne : modale plein écran ; les tuiles prennent le fond carte.
    val o = ouvert
    if (o != null) {
        // usePlatformDefaultWidth = false lets the dialog fill the screen, and systemBarsPadding
        // keeps content clear of the status and navigation bars.
        Dialog(onDismissRequest = { ouvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(KP.fond).systemBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(o.optString("par"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    TextButton(onClick = { ouvert = null }) { Text("Fermer") }
                }
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val pct = o.i("sansOubli")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TuileRemp("Remplissages", o.optInt("fois").toString(), KP.texte, Modifier.weight(1f), KP.carte)
                        TuileRemp("Temps moyen", duree(o.d("tempsMoyen")), KP.texte, Modifier.weight(1f), KP.carte)
                        TuileRemp("Sans oubli", pct?.let { "$it %" } ?: "—", KP.texte, Modifier.weight(1f), KP.carte)
                    }
                    Text("Comptage ${duree(o.d("comptageMoyen"))} · descente ${duree(o.d("descenteMoyenne"))} en moyenne", color = KP.gris, fontSize = 13.sp)
                    Text("Chaque remplissage", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 4.dp))
                    // Each entry in "detail" is one refill: date and total on top, then comptage
                    // (only when present), descente and a product count. An optional "texte" is
                    // orange when the entry has oublis, green otherwise.
                    o.a("detail").objets().forEach { d ->
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KP.carte).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(SimpleDateFormat("EEEE d MMM HH:mm", Locale.FRANCE).format(Date(d.optLong("debut"))), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                Text(duree(d.d("total")), fontWeight = FontWeight.Black, fontSize = 15.sp)
                            }
                            val d2 = listOfNotNull(
                                d.d("comptage")?.let { "comptage ${duree(it)}" },
                                "descente ${duree(d.d("descente"))}",
                                "${d.optInt("produits")} produit${if (d.optInt("produits") > 1) "s" else ""}",
                            ).joinToString(" · ")
                            Text(d2, color = KP.gris, fontSize = 13.sp)
                            d.s("texte")?.let { Text(it, color = if (d.optInt("oublis") > 0) Palette.orange else Palette.vert, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one of three states from the day's counting marks: finished (duration and who started it),
 * running (a live timer), or not started (a start button).
 */
@Composable
fun ChronoComptage(m: ReserveModele) {
    val e = m.e
    val jr = e?.o("jour")
    val debut = jr?.o("compteDebut")?.d("at")
    val fin = jr?.o("compte")?.d("at")
    val scope = rememberCoroutineScope()
    BlocKP(null) {
        if (debut != null && fin != null) {
            // The duration runs from compteDebut.at to compte.at, the validation time. For
            // example, 754 000 ms reads "12 min".
            val duree = texteDuree((fin - debut).toDouble())
            val qui = jr?.o("compteDebut")?.s("by").orEmpty()
            val suite = if (qui.isNotEmpty()) " par $qui" else ""
            Text("Comptage fait en $duree$suite", color = Palette.vert, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
        } else if (debut != null) {
            // chrono vivant tant qu'on compte
            var now by remember { mutableStateOf(System.currentTimeMillis()) }
            // This loop ticks every second while the running branch is composed. Compose cancels
            // it when the branch leaves, such as when the count is validated, or when debut
            // changes.
            LaunchedEffect(debut) {
                while (true) {
                    delay(1000)
                    now = System.currentTimeMillis()
                }
            }
            // The display is minutes and seconds without hours. For example, 125 400 ms elapsed
            // gives 125 s, shown as "2:05"; past an hour the minutes simply keep growing, such as
            // "75:00".
            val sec = maxOf(0L, (now - debut.toLong()) / 1000)
            val mm = sec / 60
            val ss = sec % 60
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Timer, null, tint = Palette.bleu)
                Spacer(Modifier.width(8.dp))
                Text("Comptage en cours", color = Palette.bleu, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("%d:%02d".format(mm, ss), color = Palette.bleu, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button only launches commencerComptage. The screen switches to the live
                // timer once the model exposes a compteDebut.
                BoutonKP("Je commence à compter") {
                    scope.launch {
                        commencerComptage(m)
                    }
                }
                Text("Le chrono mesure le comptage, puis la descente à la réserve : on voit combien de temps prend chaque remplissage.", color = KP.gris, fontSize = 12.sp)
            }
        }
    }
}

/** Onglet « Remplissage réserve » : comptage, descente et stock de la réserve, sur l'écran du restaurant. */
@Composable
fun ReserveServiceView(url: String, restoId: String) {
    // The model is kept per url, so switching restaurant screens builds a fresh ReserveModele.
    val modele = remember(url) { ReserveModele(url) }
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    val mode = remember { mutableStateOf("compter") }
    // Levé par « Commencer un nouveau comptage », remis à zéro à la fin de la descente.
    val forcerComptage = remember { mutableStateOf(false) }
    val recherche = remember { mutableStateOf("") }
    val choisi = remember { mutableStateOf<String?>(null) }
    val quantite = remember { mutableStateOf(1) }
    val confirmerFin = remember { mutableStateOf(false) }
    val demandePrenom = remember { mutableStateOf(false) }
    val extrasOuverts = remember { mutableStateOf(false) }
    // Liste des livraisons du restaurant : son drapeau « gestion » montre les statistiques au gérant.
    val session = remember { mutableStateOf<JSONObject?>(null) }
    val inventaireDe = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    // Runs once per url and in order: start the model, load the descents, then fetch the
    // deliveries session. A failure of the session call leaves it null, which hides the
    // gestion-only parts.
    LaunchedEffect(url) {
        modele.demarrer()
        modele.descentes()
        session.value = try { Api.obj("api/livraisons/$restoId") } catch (_: Exception) { null }
    }
    // Flattens all zones into (zone name, item) pairs; these pairs drive the descent lock, the
    // stock lists and the final report.
    val lignes = modele.zones.flatMap { z -> objets(z.a("items")).map { z.optString("nom") to it } }
    val jour = modele.e?.o("jour")
    val dernier = modele.suivi?.o("dernier")
    val enBas = modele.suivi?.o("enCours")?.d("debut") != null
    // Après une descente le serveur repart d'un jour vide : le bilan reste affiché jusqu'à sa limite,
    // tant qu'aucun nouveau comptage n'a commencé.
    val apres = !forcerComptage.value && !enBas && jour?.o("compteDebut") == null &&
        (jour?.o("items")?.length() ?: 0) == 0 && System.currentTimeMillis() < (dernier?.d("limite") ?: 0.0)
    // aMonter holds only the lines with something to bring. toutMonte needs at least one such
    // line, so an empty day never reads as "everything brought up".
    val aMonter = lignes.filter { modele.etat(it.second).qty > 0 }
    val toutMonte = aMonter.isNotEmpty() && aMonter.all { modele.etat(it.second).monte }
    LazyColumn(Modifier.fillMaxSize().background(KP.fond), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The argument order fills contenuService's slots as follows: restoId as filtre,
        // forcerComptage as envoiEnCours, confirmerFin as descenteDetail, demandePrenom as
        // descenteConfirmee, and url as libelle. The two dialogs below open when the descent
        // section sets those flags.
        contenuService(apres, dernier, modele, lignes, if (enBas) 1 else 0, toutMonte, restoId, recherche, choisi,
            quantite, scope, forcerComptage, mode, confirmerFin, demandePrenom, extrasOuverts, session, url, inventaireDe, nav)
    }
    if (demandePrenom.value) {
        // The prompt is pre-filled with the model's prenom, and the confirmed name goes to
        // reserveServiceViewDescente on the screen scope.
        DialogueSaisie("Qui descend ?", null, modele.prenom, "Prénom", { demandePrenom.value = false }) { nom ->
            scope.launch { reserveServiceViewDescente(modele, nom) }
        }
    }
    if (confirmerFin.value) {
        Confirmer("Tout est remonté ? Ce qui n'est pas coché « Monté » sera noté comme oublié.", "Terminer",
            { confirmerFin.value = false }) {
            // The report covers only lines with qty > 0. A line counts as indispo if it is flagged
            // on the row or if the model's enRupture says so for that product.
            val demandes = aMonter.map { (_, p) ->
                val e = modele.etat(p)
                mapOf("id" to p.optString("id"), "nom" to p.optString("name"), "qty" to e.qty, "monte" to e.monte,
                    "indispo" to (e.indispo || modele.enRupture(p)))
            }
            // Only extras with a positive quantity are reported, and monté is false unless
            // explicitly true.
            val extras = modele.extras.filter { (it.second.i("qty") ?: 0) > 0 }.map { (nom, x) ->
                mapOf("nom" to nom, "qty" to (x.i("qty") ?: 0), "monte" to (x.b("monte") == true))
            }
            // forcerComptage is passed so terminerDescente can reset it once the descent is
            // closed.
            scope.launch { terminerDescente(modele, modele.prenom, demandes, extras, forcerComptage) }
        }
    }
    // The triple holds the key, the name and the current "bas" value; the dialog starts from that
    // value and sends the entered quantity to modele.inventaire.
    inventaireDe.value?.let { (cle, nom, bas) ->
        DialogueSaisie("Stock : $nom", "Ce qu'il reste en bas", bas, "Quantité", { inventaireDe.value = null }) { q ->
            scope.launch { modele.inventaire(cle, q) }
        }
    }
}

/** Les trois temps de la réserve ; pendant une descente, le rappel que quelqu'un est en bas. */
@Composable
private fun EnteteModes(etape: Int, mode: MutableState<String>) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Segments(listOf("compter" to "Compter", "descendre" to "Descendre", "stock" to "Stock"), mode.value) { mode.value = it }
        // The "Quelqu'un est en bas" reminder appears during a descent on the other tabs only,
        // since the Descendre tab already shows it.
        if (etape == 1 && mode.value != "descendre") Puce("Quelqu'un est en bas", Palette.bleu)
    }
}

@Composable
private fun PrevisionCarte(prevision: JSONObject, commandesPrevues: Int) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Carte {
            Text("Prévision : $commandesPrevues commandes", fontWeight = FontWeight.Bold)
            // The global family factor is shown with two decimals through virgule, and is omitted
            // when absent.
            val f = prevision.o("facteurFamille")?.d("global")
            Text("Les besoins suivent les ventes prévues" + (f?.let { " (×${virgule(it, 2)})" } ?: "") + ".",
                color = KP.gris, fontSize = 13.sp)
        }
    }
}

@Composable
private fun AucuneZone() = Text("Aucun article dans la réserve : le gérant les ajoute dans « Quantités de la réserve ».",
    Modifier.padding(16.dp), color = KP.gris, fontSize = 14.sp)

/**
 * Once the count has a date, the button only switches tabs. Otherwise it validates first, and the
 * tab switch waits until validerComptage returns; if that call throws, the coroutine stops and the
 * tab stays.
 */
@Composable
private fun ValiderComptage(modele: ReserveModele, scope: CoroutineScope, mode: MutableState<String>) {
    val fait = modele.e?.o("jour")?.o("compte")?.d("at") != null
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (fait) Text("Comptage validé : la liste est prête pour la descente.", color = Palette.vert, fontWeight = FontWeight.SemiBold)
        BoutonKP(if (fait) "Aller à la descente" else "Valider le comptage", Palette.vert) {
            scope.launch {
                if (!fait) modele.validerComptage()
                mode.value = "descendre"
            }
        }
    }
}

@Composable
private fun DescenteVerrouillee(mode: MutableState<String>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Valide d'abord le comptage : la descente suit la liste comptée.", color = KP.gris, fontSize = 14.sp)
        // This lock only sends the user back to the Compter tab; it changes nothing on the server.
        BoutonKP("Aller au comptage") { mode.value = "compter" }
    }
}

@Composable
private fun RienADescendre() = Text("Rien à descendre : le comptage ne demande aucun produit.",
    Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = KP.gris, fontSize = 14.sp)

/** Produits ramenés en plus du comptage, et l'ajout d'un produit de la fiche ou du stock. */
@Composable
private fun ExtrasDescente(
    extras: List<Pair<String, JSONObject>>, modele: ReserveModele, lignes: List<Pair<String, JSONObject>>,
    scope: CoroutineScope, ouvert: MutableState<Boolean>,
) {
    extras.forEachIndexed { i, (nom, x) ->
        if (i > 0) SeparateurKP(16)
        // Extras reuse the descent row, and a missing qty reads as 0. Each callback launches its
        // own coroutine with the extra's JSON.
        LigneDescendre(nom, x.i("qty") ?: 0, x.b("monte") == true, x.b("indispo") == true, x.s("by"),
            { scope.launch { setMonteExtra(modele, x) } }, { scope.launch { setIndispoExtra(modele, x) } },
            { q -> scope.launch { setQtyExtra(modele, x, q) } })
    }
    if (extras.isNotEmpty()) SeparateurKP(16)
    TextButton({ ouvert.value = true }, Modifier.padding(horizontal = 8.dp)) { Text("Ajouter un produit") }
    if (ouvert.value) {
        // The "Ramener en plus" choices combine the counted products with nothing to bring and all
        // "autres" products, deduplicated, minus names already added as extras.
        val noms = (lignes.filter { modele.etat(it.second).qty == 0 }.map { it.second.optString("name") } +
            objets(modele.e?.a("autres")).map { it.optString("name") }).distinct() - extras.map { it.first }.toSet()
        // Picking a name adds it as an extra with quantity 1. The dismiss lambda closes the picker
        // by resetting the shared flag.
        DialogueChoix("Ramener en plus", noms.map { n -> Choix(n) { scope.launch { modele.extra(n, mapOf("qty" to 1)) } } }) {
            ouvert.value = false
        }
    }
}

@Composable
private fun SuiviParPersonne(parPersonne: List<JSONObject>) {
    parPersonne.forEachIndexed { i, p ->
        if (i > 0) SeparateurKP(16)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(p.optString("par"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            val o = p.optInt("oublis")
            // Zero oublis is green, more is orange, and the "s" is added only above one.
            Text("${p.optInt("fois")} fois · $o oubli" + (if (o > 1) "s" else ""),
                color = if (o == 0) Palette.vert else Palette.orange, fontSize = 14.sp)
        }
    }
}

@Composable
private fun EnteteStock() = Text("Ce qu'il reste en bas : touche un produit pour noter son stock.",
    Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = KP.gris, fontSize = 14.sp)

/** Compteur − n + ; ne descend pas sous zéro. */
@Composable
fun CompteurKP(valeur: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The minus button stops at 0 and the plus button has no upper bound; the callback
        // receives the new value, not a delta.
        IconButton({ onChange(maxOf(0, valeur - 1)) }, Modifier.size(44.dp).clip(CircleShape).background(KP.actifFond)) {
            Icon(Icons.Filled.Remove, contentDescription = "Moins")
        }
        Text("$valeur", Modifier.widthIn(min = 36.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        IconButton({ onChange(valeur + 1) }, Modifier.size(44.dp).clip(CircleShape).background(KP.actifFond)) {
            Icon(Icons.Filled.Add, contentDescription = "Plus")
        }
    }
}

/** Libellé d'un grand bouton. */
@Composable
fun BigText(texte: String, color: Color) = Text(texte, color = color, fontSize = 17.sp, fontWeight = FontWeight.Bold)

/** Onglets de l'équipier dont la vue est jointe à l'appli. */
private val VUES_EQUIPIER = setOf("avis", "menage", "msg", "pertes", "rup", "livraisons", "reserve")

/** Accueil d'un compte équipier : sélecteur de restaurant, menu de compte et modules autorisés. */
@Composable
fun EquipierAccueil(quandDeconnecte: () -> Unit) {
    var restos by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var choisi by remember { mutableStateOf<JSONObject?>(null) }
    var ongletId by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var menuCompte by remember { mutableStateOf(false) }
    var menuRestos by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads the account once per composition of this screen. Restaurants with the role "resto" are
    // left out, and a failure shows the exception message instead.
    LaunchedEffect(Unit) {
        try {
            val d = Api.monCompte()
            restos = d.a("restaurants").objets()
                .filter { it.s("role") != "resto" }
            // The chain keeps the restaurant already chosen, then the one stored in prefs, then
            // the first with an ecranUrl, then the first at all; with an empty list, choisi
            // becomes null.
            val mem = Api.prefs.getString("restoEquipier", null)
            // Garde le restaurant déjà choisi, sinon celui mémorisé, sinon le premier relié à un écran.
            choisi = restos.find { it.s("id") == choisi?.s("id") }
                ?: restos.find { it.s("id") == mem }
                ?: restos.find { it.s("ecranUrl") != null }
                ?: restos.firstOrNull()
            message = null
        } catch (e: Exception) {
            message = e.message
        }
    }

    // Onglets autorisés = droits du restaurant choisi.
    val droits = (choisi?.a("droits")?.textes()?.toSet())
        ?: setOf("reserve", "livraison", "avis")
    // Client restaurants lose the Remplissage réserve and Pertes tabs, whatever their rights say.
    // With no restaurant chosen, the rights default to reserve, livraison and avis.
    val estClient = estClient(choisi?.optString("id") ?: "")

    // Tab ids differ from right names: "livraison" or "commandes" gives "livraisons", "ruptures"
    // or "livraison" gives "rup", and "messages" gives "msg".
    val onglets = buildList {
        if ("reserve" in droits && !estClient)
            add(OngletDef("reserve", "Remplissage réserve", Icons.Filled.Inventory2))
        // Livraisons : droit « livraison » ou « commandes ».
        if ("livraison" in droits || "commandes" in droits)
            add(OngletDef("livraisons", "Livraisons", Icons.Filled.LocalShipping))
        // Ruptures : droit « ruptures » ou « livraison ».
        if ("ruptures" in droits || "livraison" in droits)
            add(OngletDef("rup", "Ruptures", Icons.Filled.Warning))
        if ("avis" in droits)
            add(OngletDef("avis", "Avis", Icons.Filled.Star))
        if ("menage" in droits) add(OngletDef("menage", "Ménage", Icons.Filled.Checklist))
        if (!estClient) add(OngletDef("pertes", "Pertes", Icons.Filled.Delete))
        if ("messages" in droits) add(OngletDef("msg", "Messages", Icons.Filled.Forum))
    }.filter { it.id in VUES_EQUIPIER }
    // If the stored tab is not allowed for this restaurant, the first allowed tab is used, and an
    // empty string when there is none.
    val actif = onglets.firstOrNull { it.id == ongletId }?.id ?: onglets.firstOrNull()?.id ?: ""
    // Adresse de l'écran relié au restaurant ; la version complète sert par défaut aux modules.
    val ecranUrl = choisi?.s("ecranUrl")
    // Most modules get ecranUrlComplet, falling back to ecranUrl; Avis always uses the plain
    // ecranUrl.
    val ecranUrlComplet = choisi?.s("ecranUrlComplet") ?: ecranUrl

    Column(Modifier.fillMaxSize()) {
        // Barre haute : sélecteur de restaurant (titre) + menu de compte.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The title becomes a tappable chip with an arrow only when there is more than one
                // restaurant to choose from.
                Row(
                    Modifier.clip(RoundedCornerShape(50))
                        .then(if (restos.size > 1)
                            Modifier.background(KP.carte)
                                .clickable { menuRestos = true } else Modifier)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(choisi?.s("name") ?: "Brigade",
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1)
                    if (restos.size > 1)
                        Icon(Icons.Filled.ExpandMore, contentDescription = "Changer de restaurant")
                }
                DropdownMenu(menuRestos, { menuRestos = false }) {
                    for (r in restos) {
                        // Switching restaurant stores its id in prefs for the next launch and
                        // clears the tab, so the first allowed tab of the new restaurant opens.
                        DropdownMenuItem(text = { Text(r.s("name") ?: "") }, onClick = {
                            choisi = r
                            Api.prefs.edit().putString("restoEquipier", r.s("id")).apply()
                            ongletId = ""
                            menuRestos = false
                        })
                    }
                }
            }
            Box {
                IconButton(onClick = { menuCompte = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Compte")
                }
                DropdownMenu(menuCompte, { menuCompte = false }) {
                    for ((v, l) in listOf("clair" to "Clair", "sombre" to "Sombre",
                        "auto" to "Automatique")) {
                        DropdownMenuItem(text = { Text(l) }, onClick = {
                            menuCompte = false; Apparence.definir(v)
                        })
                    }
                    HorizontalDivider()
                    DropdownMenuItem(text = { Text("Déconnexion") },
                        onClick = {
                            menuCompte = false
                            scope.launch {
                                // Logout finishes before quandDeconnecte is called, so the caller
                                // leaves this screen only after Api.deconnexion returns.
                                Api.deconnexion()
                                quandDeconnecte()
                            }
                        },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, null) })
                }
            }
        }
        message?.let { Box(Modifier.padding(16.dp)) { MessageErreur(it) } }

        // Corps : rail latéral sur grand écran + module choisi.
        val large = grandEcran()
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            // On a large screen the side rail replaces the bottom bar; a single tab gets neither.
            if (large && onglets.size > 1) RailLateral(onglets, actif) { ongletId = it }
            Box(Modifier.weight(1f)) {
                val url = ecranUrl
                val choisiRef = choisi
                // A module needs both a screen URL and a chosen restaurant; otherwise the box
                // shows a "no tablet" note, a spinner while loading, or nothing if an error
                // message is already shown.
                if (url != null && choisiRef != null) {
                    // Clé sur l'URL et l'onglet : un changement remonte l'écran
                    // et repart sur l'accueil du module.
                    key(url, actif) {
                        // Because of the key above, changing the URL or the tab discards this
                        // PileNav and its state, so the module reopens at its start.
                        PileNav {
                            when (actif) {
                                // À joindre avec leur vue (et leur id dans VUES_EQUIPIER) :
                                "pertes" -> choisi?.s("id")?.let { PertesView(it) }
                                "reserve" -> ReserveServiceView(ecranUrlComplet ?: url, choisiRef.optString("id"))
                                "livraisons" -> LivraisonsView(choisiRef.optString("id"))
                                "msg" -> MessagesView(ecranUrlComplet ?: url, false)
                                "rup" -> RupturesView(ecranUrlComplet ?: url, true)
                                "avis" -> AvisView(url)
                                "menage" -> MenageView(ecranUrlComplet ?: url)
                            }
                        }
                    }
                } else if (restos.isNotEmpty()) {
                    Text("Ce restaurant n'a pas encore de tablette reliée.",
                        color = KP.gris, modifier = Modifier.padding(16.dp))
                } else if (message == null) {
                    Chargement()
                }
            }
        }
        // Barre du bas quand le rail latéral n'est pas affiché.
        if (onglets.size > 1 && !(large && onglets.size > 1)) {
            // The enclosing test reduces to "more than one tab and not a large screen", the case
            // where the side rail is absent.
            BarreBas(onglets, actif) { ongletId = it }
        }
    }
}
