/*
 * Builds the restaurant tablet screen in Compose. RestoTablette reads the tablet configuration,
 * polls the screen data every 4 seconds into shared state, and derives from it the visible tabs,
 * their badges, the header buttons and a stack of overlays: review reminder and announcements,
 * opening countdown, the automatic stock-out dialog and the meal questions. The MutableState
 * holders for the tab, the data, the reload counter, the review window and the closed reminder are
 * passed whole to ContenuOnglet, so tab content can write back into them. Incrementing the reload
 * counter restarts the polling loop for an immediate read. The smaller composables draw the top
 * tab bar, the header buttons, the clocks and the waiting-time alert frame.
 */
package com.pelriza.manager

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * r is the tablet configuration object, read for its URLs, id, name and screen kind;
 * quandDeconnecte is only handed on to Confirmer in the settings dialog.
 */
@Composable
fun RestoTablette(r: JSONObject, quandDeconnecte: () -> Unit) {
    val contexte = LocalContext.current
    var confirmer by remember { mutableStateOf(false) }
    // Kept as a MutableState object as well as delegated, because ContenuOnglet receives the state
    // itself and can switch tabs on its own.
    val ongletEtat = remember { mutableStateOf("attente") }
    var onglet by ongletEtat
    // Maps a tab id to its badge text and is replaced on each successful poll.
    var pastilles by remember { mutableStateOf(mapOf<String, String>()) }
    val portee = rememberCoroutineScope()

    val ecranUrl = r.s("ecranUrl")
    // Falls back to ecranUrl when no full URL is set. When both are null, polling never starts and
    // the tab area shows "Tablette non configurée".
    val ecranUrlComplet = r.s("ecranUrlComplet") ?: ecranUrl
    val rid = r.optString("id")
    // Kitchen mode keeps only the waiting tab and the emergency button, and drops reviews, meals,
    // stock-outs, afflux announcements and the Monday report.
    val cuisine = r.s("ecran") == "cuisine"

    // Écran toujours allumé tant que la tablette est affichée
    DisposableEffect(Unit) {
        // The safe cast leaves fenetre null when the context is not a ComponentActivity. The
        // screen flag is then skipped, but Apparence.tablette is still set.
        val activite = contexte as? ComponentActivity
        val fenetre = activite?.window
        fenetre?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Apparence.tablette = true
        // Keyed on Unit, so the flag is added once on entry and cleared only when the tablet
        // leaves composition.
        onDispose { fenetre?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // Holds the last successfully fetched screen data. It is null until the first read, and a
    // failed read leaves the previous value in place.
    val donneesEtat = remember { mutableStateOf<JSONObject?>(null) }
    var donnees by donneesEtat
    // The local time in epoch ms of the last successful read; ChronoTablette pairs it with
    // serverTime to estimate the clock offset.
    var luA by remember { mutableDoubleStateOf(0.0) }
    var grandeHeure by remember { mutableStateOf(false) }
    // Dernier rappel d'avis fermé, relu depuis les préférences
    val rappelFermeEtat = remember {
        // Holds departAt.toString() of a closed reminder, compared at the rappelVisible test, so a
        // reminder closed once stays hidden for that same departure. The ?: "" covers a null from
        // getString.
        mutableStateOf<String?>(Api.prefs.getString("rappelAvisFerme", "") ?: "")
    }
    var rappelFerme by rappelFermeEtat

    // Rappel d'avis : affiché dans les 45 min après un départ, tant
    // qu'aucun retour n'est posé.
    val avisDernier = donnees?.o("avisDernier")
    val depart = avisDernier?.o("depart")
    val retour = avisDernier?.o("retour")
    val departAt = depart?.d("at")
    // Blank names are dropped before joining with ", ", and an empty result becomes "Quelqu'un".
    val departNoms = textes(depart?.a("noms"))
        .filter { it.isNotBlank() }
        .joinToString(", ")
        .ifEmpty { "Quelqu'un" }

    // Example: a departure at T is shown at T+30 min (1,800,000 < 2,700,000 ms) and hidden at T+46
    // min. A return only cancels it when its "at" is not older than the departure; a return
    // without "at" counts as 0, so the reminder stays.
    val rappelVisible = !cuisine && departAt != null &&
        System.currentTimeMillis() - departAt < 45 * 60 * 1000L &&
        (retour == null || (retour.d("at") ?: 0.0) < departAt) &&
        departAt.toString() != rappelFerme

    // Un nouveau départ d'avis ramène sur l'onglet attente
    LaunchedEffect(departAt) { if (rappelVisible) onglet = "attente" }

    // Onglets selon le rôle, et ceux masqués par les réglages de l'écran.
    // L'attente reste toujours affichée.
    val sections = if (cuisine) SECTIONS.filter { it.id == "attente" } else SECTIONS.filter { s ->
        when (s.id) {
            "attente", "avis", "menage", "rup", "pertes", "msg" -> {
                if (s.id == "pertes" && estClient(rid)) false
                else s.id == "attente" || reglageEcran(donnees, "onglets", s.id)
            }
            else -> false
        }
    }
    // The list of ids is used as the effect key because lists compare by content, so the effect
    // below reruns only when the set of tabs changes.
    val ongletIds = sections.map { it.id }
    // Onglet masqué ou indisponible → retour à l'attente
    LaunchedEffect(ongletIds) {
        // Example: if the settings hide "msg" while it is open, the next poll removes it from
        // sections and this resets the tab to "attente".
        if (sections.none { it.id == onglet }) onglet = "attente"
    }

    // Every increment, from buttons, dialogs or ContenuOnglet, cancels and restarts the polling
    // effect keyed on it, which fetches at once instead of waiting up to 4 s.
    val relireEtat = remember { mutableIntStateOf(0) }
    var relire by relireEtat
    val bandeau = remember { Bandeau() }
    val veille = remember { Veille() }
    val avisOuvertEtat = remember { mutableStateOf(false) }
    var avisOuvert by avisOuvertEtat
    var repasOuvert by remember { mutableStateOf(false) }
    // A meal question forced from the header button. It bypasses both the 15-minute postponement
    // and the answered list when the question is chosen.
    var repasForce by remember { mutableStateOf<Repas?>(null) }
    // Epoch ms before which the automatic meal question stays hidden; 0 means no postponement.
    // plusTardBientot plays the same role for the "bientôt" question.
    var plusTardRepas by remember { mutableLongStateOf(0L) }
    var plusTardBientot by remember { mutableLongStateOf(0L) }
    // Keys of questions answered during this composition, so a due question is not asked again
    // while the data still reports it. The list is kept only in memory.
    val repondus = remember { mutableStateListOf<String>() }
    val annonces = remember { Annonces() }
    // Opening window supplied by the annonces.lire callback, shown as a countdown when no other
    // announcement is on screen.
    var decompte by remember { mutableStateOf<Fenetre?>(null) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the callback captures the kitchen flag from the first composition.
        veille.surAfflux = { n -> if (!cuisine) annonces.afflux(n) }
    }

    // Bilan du lundi, relu chaque minute
    LaunchedEffect(ecranUrlComplet) {
        // Loops every 60 s while the URL stays the same. A null report shows nothing, and in
        // kitchen mode the effect ends at once.
        if (ecranUrlComplet != null && !cuisine) {
            while (true) {
                bilanDuLundi(ecranUrlComplet)?.let { annonces.montrer(it) }
                delay(60_000)
            }
        }
    }

    // Key of the last review batch seen. It starts null so that reviews already present at the
    // first read make no sound.
    var avisVu by remember { mutableStateOf<String?>(null) }
    // New reviews with their total, shown by AnnonceAvis until it is closed.
    var annonce by remember { mutableStateOf<Pair<List<JSONObject>, Int?>?>(null) }

    // Relecture des données toutes les 4 s, relancée par « relire »
    LaunchedEffect(ecranUrlComplet, relire) {
        ecranUrlComplet ?: return@LaunchedEffect
        while (true) {
            // Any exception from the fetch or the processing steps is passed to veille.echec and
            // the loop goes on, leaving the earlier data on screen.
            try {
                val d = Api.tablette(ecranUrlComplet)
                donnees = d
                luA = System.currentTimeMillis().toDouble()
                // Only the badge map is kept; the total in the pair is unused here.
                pastillesDe(d, rid).let { pastilles = it.first }
                veille.lire(d, cuisine)
                annonces.lire(d, cuisine) { decompte = it }
                // Son et annonce quand de nouveaux avis arrivent
                if (!cuisine) avisNouveaux(d)?.let { (cle, nouveaux, total) ->
                    if (avisVu == null) avisVu = cle
                    else if (cle != avisVu) {
                        // A changed key is recorded even when the sound is off, so a batch is
                        // announced only once.
                        avisVu = cle
                        if (nouveaux.isNotEmpty() && reglageEcran(d, "sons", "avis")) {
                            annonce = nouveaux to total
                            // The flag is true when any new review has 3 stars or fewer, and a
                            // missing star count counts as 5. Example: stars 4 and 2 give true,
                            // stars 5 and 4 give false.
                            Sons.avis(nouveaux.any { (it.i("stars") ?: 5) <= 3 })
                        }
                    }
                }
            } catch (_: Exception) { veille.echec() }
            // The 4 s pause follows every iteration, whether it succeeded or failed.
            delay(4000)
        }
    }

    ThemeKP(true) {
        Column(Modifier.fillMaxSize()) {
            // Bandeau nom du restaurant
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the name all the leftover width, so it is cut with an ellipsis
                // rather than pushing the buttons off the row.
                Text(
                    r.optString("name"),
                    Modifier.weight(1f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (cuisine) Text("Écran cuisine  ", fontSize = 13.sp, color = KP.gris)
                if (ecranUrlComplet != null && !cuisine) {
                    // Avis en cours : départ de moins de 45 min sans retour
                    val d = donnees?.o("avisDernier")
                    val dep = d?.o("depart")
                    val ret = d?.o("retour")
                    // Repeats the reminder's timing test but ignores the closed reminder, so the
                    // button still reads "Avis en cours" after the reminder is dismissed. A
                    // departure without "at" counts as 0 and is never in progress.
                    val enCours = dep != null
                        && System.currentTimeMillis() - (dep.d("at") ?: 0.0) < 45 * 60 * 1000
                        && (ret == null || (ret.d("at") ?: 0.0) < (dep.d("at") ?: 0.0))
                    BoutonEntete(
                        if (enCours) "Avis en cours" else "Chercher des avis", Icons.Filled.Star,
                        enCours
                    ) { avisOuvert = true }
                    Spacer(Modifier.width(8.dp))
                    // Shown when repasActif is true or missing; it is hidden only when the value
                    // is false.
                    if (donnees?.b("repasActif") != false)
                        BoutonEntete("Repas", Icons.Filled.Restaurant, false, Palette.vert) {
                            // A due meal is forced as a question; when none is due, the meal-ahead
                            // window opens instead.
                            val rp = repasDue(donnees)
                            if (rp != null) repasForce = rp else repasOuvert = true
                        }
                }
                // Also shown in kitchen mode; its callback bumps relire for an immediate reread.
                if (ecranUrlComplet != null) BoutonUrgence(ecranUrlComplet, donnees, bandeau, false, true) { relire++ }
                Spacer(Modifier.width(6.dp))
                IconButton(onClick = { confirmer = true }, Modifier.width(96.dp)) {
                    Text("Réglages", fontWeight = FontWeight.Bold, maxLines = 1)
                }
                HorlogeTablette { grandeHeure = true }
            }
            BandeauVue(bandeau)
            // Barre du haut sur grand écran, sinon barre du bas
            val barreHaut = grandEcran() && sections.size > 1
            if (barreHaut) BarreHaut(sections, onglet, pastilles) { onglet = it }
            Row(Modifier.weight(1f)) {
                Box(Modifier.weight(1f)) {
                    if (ecranUrlComplet == null)
                        Text("Tablette non configurée", Modifier.padding(20.dp), color = KP.gris)
                    else
                        key(onglet) {
                            PileNav {
                                ContenuOnglet(
                                    urlAttente = ecranUrl,
                                    url = ecranUrlComplet,
                                    rid = rid,
                                    cuisine = cuisine,
                                    rappelVisible = rappelVisible,
                                    r = r,
                                    onglet = ongletEtat,
                                    bandeau = bandeau,
                                    donnees = donneesEtat,
                                    relire = relireEtat,
                                    departNoms = departNoms,
                                    departAt = departAt,
                                    avisOuvert = avisOuvertEtat,
                                    rappelFerme = rappelFermeEtat,
                                )
                            }
                        }
                }
            }
            if (sections.size > 1 && !barreHaut) BarreBas(sections, onglet, pastilles) { onglet = it }
        }
        // Gets the same data and read time as the poll, so the alert frame follows each fetch.
        ChronoTablette(donnees, luA)
        if (grandeHeure) GrandeHeure { grandeHeure = false }
        annonce?.let { (nouveaux, total) ->
            AnnonceAvis(nouveaux, total) { annonce = null }
        }
        annonces.courante?.let { a -> AnnonceVue(a) { annonces.courante = null } }
        // The countdown waits while either announcement is open. Closing it calls cacherOuverture
        // and clears decompte.
        decompte?.let { w ->
            if (annonces.courante == null && annonce == null) {
                DecompteOuverture(w) { annonces.cacherOuverture(); decompte = null }
            }
        }

        // Ruptures automatiques non prises en charge, entre 11h30 et 23h
        val maintenant = Calendar.getInstance()
        // Minutes since midnight: 690 is 11:30 and 1380 is 23:00, which is excluded. Example:
        // 14:05 gives 845, inside the range.
        val minutes = maintenant.get(Calendar.HOUR_OF_DAY) * 60 + maintenant.get(Calendar.MINUTE)
        val ruptures = if (ecranUrlComplet != null && !cuisine && minutes in 690 until 1380) {
            // Keeps items neither held nor claimed by someone. The regex strips a leading "+" and
            // its spaces, so "  + Frites" becomes "Frites".
            objets(donnees?.o("ruptures")?.o("auto")?.a("items"))
                .filter { !it.optBoolean("held") && it.s("heldBy") == null }
                .map { Regex("^\\s*\\+\\s*").replace(it.optString("name"), "") }
        } else emptyList()

        if (ecranUrlComplet != null && !cuisine) {
            var enCours by remember { mutableStateOf(false) }
            // Items ticked in RupturesAuto. They are cleared when the list empties, so a later
            // list starts unticked.
            val cochees = remember { mutableStateListOf<String>() }
            // Keyed on emptiness, so the reset runs only when the list goes between empty and
            // non-empty, not on every poll.
            LaunchedEffect(ruptures.isEmpty()) {
                if (ruptures.isEmpty()) {
                    cochees.clear()
                    enCours = false
                }
            }
            if (ruptures.isNotEmpty()) {
                // Neither back nor an outside tap closes this dialog. It goes away only when
                // ruptures becomes empty, from new data or from leaving the time window.
                Dialog(
                    onDismissRequest = {},
                    properties = DialogProperties(
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false,
                        usePlatformDefaultWidth = false
                    )
                ) {
                    RupturesAuto(ruptures, cochees, portee, ecranUrlComplet)
                }
            }
        }

        if (ecranUrlComplet != null && !cuisine) {
            // A forced meal wins. Otherwise a due meal appears only after its postponement has
            // passed and while its key is not answered.
            val repas = repasForce ?: repasDue(donnees)?.takeIf {
                System.currentTimeMillis() > plusTardRepas && !repondus.contains(it.cle)
            }
            // The "bientôt" question is looked up only when no meal question is pending.
            val bientot = if (repas == null) bientotDue(donnees)?.takeIf {
                System.currentTimeMillis() > plusTardBientot && !repondus.contains(it.cle)
            } else null
            // At most one question shows at a time, in this priority: stock-out dialog, then meal,
            // then "bientôt".
            when {
                ruptures.isNotEmpty() -> {}
                repas != null -> QuestionRepas(
                    ecranUrlComplet, donnees, repas, bandeau,
                    {
                        repasForce = null
                        // 900000 ms is the 15 minutes announced in the banner.
                        plusTardRepas = System.currentTimeMillis() + 900000
                        bandeau.montrer("On te redemande dans 15 min", true, 2500L)
                    },
                    {
                        // The answer is recorded locally and a reread is requested, so the
                        // question stays gone even before the data changes.
                        repondus.add(repas.cle)
                        repasForce = null
                        relire++
                    }
                )
                bientot != null -> QuestionBientot(
                    ecranUrlComplet, bientot, bandeau,
                    {
                        plusTardBientot = System.currentTimeMillis() + 900000
                        bandeau.montrer("On te redemande dans 15 min", true, 2500L)
                    },
                    {
                        repondus.add(bientot.cle)
                        relire++
                    }
                )
            }
            // Closing the review window, like the meal-ahead one below, requests a reread.
            if (avisOuvert) FenetreAvis(ecranUrlComplet, donnees, bandeau) {
                avisOuvert = false
                relire++
            }
            if (repasOuvert) FenetreRepasAvant(ecranUrlComplet, donnees, bandeau) {
                repasOuvert = false
                relire++
            }
        }

        if (confirmer) {
            // Tapping outside or pressing back closes the dialog; Confirmer gets the scope and the
            // disconnect callback.
            Dialog(onDismissRequest = { confirmer = false }) {
                Confirmer(portee, quandDeconnecte) { confirmer = false }
            }
        }
    }
}

@Composable
private fun BarreHaut(
    list: List<OngletDef>,
    onglet: String,
    p: Map<String, String>,
    surChange: (String) -> Unit
) {
    // Each tab takes an equal share of the width, with a minimum height of 54 dp.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        list.forEach { s ->
            val actif = s.id == onglet
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (actif) KP.actifFond else KP.carte)
                    .clickable { surChange(s.id) }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
            ) {
                Icon(
                    s.icone,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = if (actif) KP.texte else KP.gris
                )
                Text(
                    s.titre,
                    color = if (actif) KP.texte else KP.gris,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // A tab with no entry in the badge map gets an empty string.
                Pastille(p[s.id] ?: "")
            }
        }
    }
}

/** Onglets de la tablette. N'y figurent que ceux dont la vue est jointe à ContenuOnglet. */
val SECTIONS = listOf(
    OngletDef("attente", "Attente", Icons.Filled.Timer),
    OngletDef("avis", "Avis", Icons.Filled.Star),
    OngletDef("menage", "Ménage", Icons.Filled.Checklist),
    OngletDef("rup", "Ruptures", Icons.Filled.Warning),
    OngletDef("pertes", "Pertes", Icons.Filled.Delete),
    OngletDef("msg", "Messages", Icons.Filled.Forum),
)

/** Pastilles des onglets d'après les données de l'écran : les ruptures en cours sur « rup ». Second : le
 *  total des pastilles. */
fun pastillesDe(d: JSONObject?, rid: String): Pair<Map<String, String>, Int> {
    // Example: three entries in "out" give ({"rup": "3"}, 3); none gives (an empty map, 0).
    val ruptures = objets(d?.o("ruptures")?.a("out")).size
    val p = if (ruptures > 0) mapOf("rup" to "$ruptures") else emptyMap()
    return p to ruptures
}

/** Bouton de l'en-tête de la tablette ; `actif` le remplit de sa couleur. */
@Composable
fun BoutonEntete(texte: String, icone: ImageVector, actif: Boolean, couleur: Color = Palette.orange, onClick: () -> Unit) {
    // Inactive buttons use the card background with the icon in couleur; active ones fill with
    // couleur and turn the icon and text white.
    Row(
        Modifier.clip(RoundedCornerShape(14.dp)).background(if (actif) couleur else KP.carte)
            .clickable(onClick = onClick).heightIn(min = 44.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(20.dp), tint = if (actif) Color.White else couleur)
        Spacer(Modifier.width(8.dp))
        Text(texte, color = if (actif) Color.White else KP.texte, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** L'heure de l'appareil, relue toutes les `pas` ms. */
@Composable
private fun horloge(pas: Long): Long {
    // Each caller runs its own loop, which restarts if pas changes, and each update recomposes the
    // caller.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(pas) { while (true) { maintenant = System.currentTimeMillis(); delay(pas) } }
    return maintenant
}

/** L'heure dans l'en-tête ; la toucher ouvre la grande heure. */
@Composable
fun HorlogeTablette(ouvrir: () -> Unit) {
    // Recomposed each second through horloge(1000).
    Text(
        heureDe(horloge(1000).toDouble()),
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = ouvrir).padding(horizontal = 8.dp, vertical = 6.dp),
        fontSize = 22.sp, fontWeight = FontWeight.Bold,
    )
}

/** Grande heure plein écran, à la seconde, avec la date ; toucher ferme. */
@Composable
fun GrandeHeure(fermer: () -> Unit) {
    val maintenant = Date(horloge(1000))
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Color.Black).clickable { fermer() },
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(maintenant), color = Color.White, fontSize = 110.sp, fontWeight = FontWeight.Black)
            // French day and month names are lowercase, so the first letter is raised: "lundi 3
            // mars" becomes "Lundi 3 mars".
            Text(SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(maintenant).replaceFirstChar { it.uppercase() }, color = Inox.pale, fontSize = 28.sp)
        }
    }
}

/** Cadre d'alerte par-dessus tous les onglets : orange puis rouge quand l'attente de la 1re commande
 *  passe les seuils de l'écran (EtatChrono.alerte). */
@Composable
fun ChronoTablette(d: JSONObject?, luA: Double) {
    val seuils = d?.o("seuils")
    // Server time minus local read time, or 0 when serverTime is missing. Example: serverTime
    // 1,000,500 and luA 1,000,000 give 500 ms.
    val decalage = d?.d("serverTime")?.let { it - luA } ?: 0.0
    val etat = etatChrono(d, luA, decalage, seuils?.d("objectif") ?: 7.0, seuils?.d("orange") ?: 5.0, horloge(1000).toDouble())
    // Level 0 draws nothing, level 1 a 4 dp border, and higher levels an 8 dp border, in the
    // colour chosen by etatChrono.
    if (etat.alerte > 0) Box(Modifier.fillMaxSize().border(if (etat.alerte > 1) 8.dp else 4.dp, etat.couleur))
}
