/*
 * Shows the tablet's stock-outage data and lets staff change it, sending every change to the
 * server and then reloading. RupturesView polls Api.tablette every 15 seconds into one JSONObject
 * state. On each recomposition it derives the current outage rows and the reference list from that
 * payload's "ruptures" object, and it posts outages, reasons and deliveries through
 * Api.tabletteEnvoyer. DemandesBloc handles pending reference requests and hands control back
 * through its apres callback, which both screens use to reload. ReferencesView edits the reference
 * list and reports each success through apres, which RupturesView uses to restart its polling
 * loop.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.text.Normalizer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The list order sets the order of the outage groups on screen. A row in "out" whose "kind" is not
 * one of these three strings appears in no group.
 */
private val LIBELLES = listOf(
    Etiq("rupture", "En rupture", Icons.Filled.Warning, Palette.rouge),
    Etiq("soon", "Bientôt en rupture", Icons.Filled.Schedule, Palette.orange),
    Etiq("stop", "On ne vend plus", Icons.Filled.Block, Color(0xFF8C8F99)),
)

/** Référentiel « stock » : soit un tableau, soit un objet dont les lignes sont dans « items ». */
fun referencesDe(rup: JSONObject?): List<JSONObject> = when (val s = rup?.opt("stock")) {
    is JSONArray -> s.objets()
    is JSONObject -> s.a("items").objets()
    else -> emptyList()
}

/** Les ruptures de la tablette, rechargées toutes les 15 secondes. */
@Composable
fun RupturesView(url: String, equipier: Boolean = false, reduit: Boolean = true, complet: Boolean = false) {
    // Holds the payload from the last successful load. It is null until the first success, and a
    // failed reload keeps the previous value.
    val d = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val recherche = remember { mutableStateOf("") }
    // Stays "Manager" until Api.monPrenom returns, and is sent as "from" with every change.
    val prenom = remember { mutableStateOf("Manager") }
    val choisie = remember { mutableStateOf<JSONObject?>(null) }
    // Incrementing this changes a key of the LaunchedEffect below, which cancels the running poll
    // loop and starts a new one that reloads at once.
    val version = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current

    // Only a successful load clears the error, so the message stays visible until the next good
    // poll.
    suspend fun charger() {
        try {
            d.value = Api.tablette(url)
            message.value = null
        } catch (e: Exception) {
            // A connection failure is told apart from other failures only by an exact match on the
            // exception text; every other failure is reported as unreadable data.
            message.value = if (e.message == "Pas de connexion au serveur.") "Impossible de joindre le serveur."
                else "Les données du serveur n'ont pas pu être lues."
        }
    }

    // "manager" is true only when the user is not an equipier and the name is not new, and "stock"
    // is its exact negation, so exactly one flag is sent as true. Example: equipier false and
    // nouveau true give manager false, stock true.
    fun definir(nom: String, kind: String, nouveau: Boolean = false) = scope.launch {
        try {
            val rep = Api.tabletteEnvoyer(url, "ruptures/set", mapOf(
                "name" to nom, "kind" to kind, "from" to prenom.value,
                "manager" to (!equipier && !nouveau), "stock" to (equipier || nouveau),
            ))
            // When the server answers with "demande" true, the name was not a known reference and
            // the note tells the user where to confirm it; any other answer clears the note.
            info.value = if (rep.optBoolean("demande"))
                "« $nom » n'est pas une référence : demande envoyée, à confirmer dans « Demandes de référence »."
            else null
            charger()
        } catch (e: Exception) { message.value = e.message }
    }

    // The loop never exits by itself and ends only when url or version changes or the view leaves
    // composition. The first name lookup runs before the first load.
    LaunchedEffect(url, version.intValue) {
        prenom.value = Api.monPrenom()
        while (true) {
            charger()
            delay(15000)
        }
    }

    // Name of the kiosk-disabled product whose "why" dialog is open; null means no dialog.
    val raison = remember { mutableStateOf<String?>(null) }

    // Like definir, this reloads only after the server accepts the change; on failure the
    // exception text goes straight into the error line.
    fun raisonPour(nom: String, r: String) = scope.launch {
        try {
            Api.tabletteEnvoyer(url, "ruptures/reason", mapOf("name" to nom, "reason" to r, "from" to prenom.value))
            charger()
        } catch (e: Exception) { message.value = e.message }
    }

    fun livraison(nom: String, etat: String) = scope.launch {
        try {
            Api.tabletteEnvoyer(url, "ruptures/livraison", mapOf("name" to nom, "etat" to etat, "from" to prenom.value))
            charger()
        } catch (e: Exception) { message.value = e.message }
    }

    // Both values are recomputed from the latest payload on every recomposition, so a poll
    // refreshes the whole list.
    val rup = d.value?.o("ruptures")
    val out = rup?.a("out").objets()

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        message.value?.let { item { Text(it, color = Palette.rouge) } }
        info.value?.let { item { Text(it) } }

        // While the trimmed query is non-empty, only the search section is built (see the early
        // return below).
        val q = recherche.value.trim()
        if (complet) item(key = "titre") {
            Text("Ruptures en cours (${out.size})", style = MaterialTheme.typography.titleMedium)
        }
        section(if (complet) null else "Signaler une rupture", "signaler") {
            RupturesViewContent(q, rup, out, recherche, d, info, message, scope, url, prenom, equipier)
        }
        // Ends the list here, so groups, tiles and kiosk sections stay hidden until the search is
        // cleared.
        if (q.isNotEmpty()) return@LazyColumn

        if (complet) {
            // References come first and "fav" entries follow. Blank names are dropped, names
            // differing only in case keep the first spelling, and at most 60 remain. Example:
            // "Frites", "frites", " ", "Pain" give "Frites", "Pain".
            val noms = (referencesDe(rup).map { it.optString("name") } + rup?.a("fav").textes())
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
                .take(60)
            if (noms.isNotEmpty()) {
                section("Les produits", "tuiles") {
                    val enRupture = out.map { it.optString("name") }
                    for (n in noms) {
                        // A tile toggles: a name found in "out" (exact, case-sensitive, any kind)
                        // is sent as "none", and any other name as "rupture".
                        TextButton(onClick = { definir(n, if (n in enRupture) "none" else "rupture") }) { Text(n) }
                    }
                }
            } else {
                section(null, "tuiles-vide") { Text("Aucun produit.") }
            }
        }

        // One keyed item per kind, added only when that kind has rows.
        for (etiq in LIBELLES) {
            val lignes = out.filter { it.s("kind") == etiq.kind }
            if (lignes.isNotEmpty()) item(key = "k-${etiq.kind}") {
                BlocKP(etiquette(etiq.kind)) {
                    for (r in lignes) {
                        Text(r.optString("name"), Modifier.clickable { choisie.value = r })
                        Text(detailRupture(r), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Shown only once a payload exists, so an initial load failure does not claim there are no
        // outages.
        if (d.value != null && out.isEmpty()) item { Text("Aucune rupture en cours.") }

        // The reduced mode hides the kiosk sections and the request block.
        if (!reduit) {
            val auto = rup?.o("auto")?.a("items").objets()
            // The two filters are exact complements: an item is disabled only when "held" is false
            // and "heldBy" is absent, so an item with only "heldBy" set lands in the held list.
            val desactives = auto.filter { !it.optBoolean("held") && it.s("heldBy") == null }
            val tenus = auto.filter { it.optBoolean("held") || it.s("heldBy") != null }
            // Retire le « + » placé en tête de certains noms.
            val sansPlus = { n: String -> Regex("^\\s*\\+\\s*").replace(n, "") }
            if (desactives.isNotEmpty()) section("Désactivé sur la borne (${desactives.size})", "borne") {
                RupturesItemsSection(desactives, sansPlus, scope, url, prenom, info, d, message, raison)
            }
            if (tenus.isNotEmpty()) section("Pas vendus jusqu'à nouvel ordre", "borne-tenus") {
                RupturesTenusSection(tenus, scope, url, sansPlus, prenom, d, message)
            }
        }
        if (!reduit) {
            val demandes = rup?.a("demandes").objets()
            // After any request action, this view reloads immediately instead of waiting for the
            // next poll.
            if (demandes.isNotEmpty()) item(key = "dem") { RupturesDemandeItem(url, demandes, rup!!, scope, d, message) }
            if (complet) section(null, "refs") {
                // The callback bumps version, so a change made in References restarts this view's
                // polling.
                TextButton(onClick = { nav.ouvrir("Références") { ReferencesView(url) { version.intValue++ } } }) {
                    Text("Gérer les références")
                }
            }
        }
    }

    // ---- Dialogues ----
    raison.value?.let { nom ->
        DialogueChoix("« $nom » est désactivé sur la borne : pourquoi ?",
            listOf("Plus de stock", "Oubli : à réactiver", "Volontaire, pas aujourd'hui", "Problème (machine, autre)").map { r ->
                Choix(r) { raisonPour(nom, r) }
            }, { raison.value = null })
    }

    // Offers "back in stock" always and omits the row's current kind. Equipiers never get "no
    // longer sold", and "delivery not received" is hidden once already recorded. Example: kind
    // "soon" with equipier true leaves back in stock, En rupture, and both delivery choices.
    choisie.value?.let { c ->
        val kind = c.optString("kind")
        val nom = c.optString("name")
        DialogueChoix(nom, listOfNotNull(
            Choix("Remettre en stock") { definir(nom, "none") },
            if (kind != "rupture") Choix("En rupture") { definir(nom, "rupture") } else null,
            if (kind != "soon") Choix("Bientôt en rupture") { definir(nom, "soon") } else null,
            if (kind != "stop" && !equipier) Choix("On ne vend plus") { definir(nom, "stop") } else null,
            Choix("Livraison reçue (rangée)") { livraison(nom, "recue") },
            if (c.o("livraison")?.s("etat") != "pasrecue") Choix("Livraison pas reçue") { livraison(nom, "pasrecue") } else null,
        ), { choisie.value = null })
    }
}

/**
 * Gives the group heading; any other kind is returned unchanged.
 */
private fun etiquette(k: String): String = when (k) {
    "rupture" -> "Rupture"
    "soon" -> "Bientôt"
    "stop" -> "Plus vendu"
    else -> k
}

/** Le détail (depuis / par / reste / livraison) d'une ligne de rupture. */
private fun detailRupture(s: JSONObject): String {
    // Parts are added in a fixed order and absent or empty parts are skipped, so a row with
    // nothing known yields "". Example: only since and reste "2" give "depuis 14:05 · reste 2".
    val liste = mutableListOf<String>()
    // The value goes through toLong into Date(Long), which takes milliseconds since the epoch, and
    // is formatted in the device's default time zone.
    s.d("since")?.let {
        liste.add("depuis " + SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(it.toLong())))
    }
    (s.s("by")?.takeIf { it.isNotEmpty() })?.let { liste.add("par $it") }
    (s.s("reste")?.takeIf { it.isNotEmpty() })?.let { liste.add("reste $it") }
    // Any other delivery state, or none, adds nothing.
    when (s.o("livraison")?.s("etat")) {
        "pasrecue" -> liste.add("livraison pas reçue")
        "recue" -> liste.add("livraison arrivée")
    }
    return liste.joinToString(" · ")
}

/**
 * Lists pending reference requests with three actions each. Add and link open a choice dialog,
 * refuse posts directly, and every action ends by calling apres.
 */
@Composable
fun DemandesBloc(url: String, demandes: List<JSONObject>, references: List<JSONObject>, apres: () -> Unit) {
    val erreur = remember { mutableStateOf<String?>(null) }
    val relier = remember { mutableStateOf<JSONObject?>(null) }
    val ajouter = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // apres runs after both success and failure, so the caller reloads either way. A failure shows
    // a fixed text, and the next success clears it.
    fun agir(action: String, d: JSONObject, extra: Map<String, Any> = emptyMap()) = scope.launch {
        try {
            Api.tabletteEnvoyer(url, "references", mapOf("action" to action, "name" to d.optString("name")) + extra)
            erreur.value = null
        } catch (e: Exception) { erreur.value = "Action refusée." }
        apres()
    }

    // Missing categories count as "Autres". The sorted set removes duplicates, and an empty
    // reference list still offers "Autres" in the add dialog.
    val categories = references.map { it.s("cat") ?: "Autres" }.toSortedSet().toList().ifEmpty { listOf("Autres") }

    BlocKP("Demandes de référence (${demandes.size})") {
        with(DemandesBlocContent(demandes, erreur, scope, url, apres, ajouter, relier)) { Content() }
    }

    // Picking a category sends "demande-ajouter" with it as "cat".
    ajouter.value?.let { dem ->
        DialogueChoix("Catégorie de « ${dem.optString("name")} »",
            categories.map { c -> Choix(c) { agir("demande-ajouter", dem, mapOf("cat" to c)) } },
            { ajouter.value = null })
    }

    // Targets are all references sorted case-insensitively; the chosen one is sent as "vers".
    relier.value?.let { dem ->
        DialogueChoix("« ${dem.optString("name")} » est la même chose que…",
            references.sortedBy { it.optString("name").lowercase() }.map { r ->
                Choix(r.optString("name")) { agir("demande-relier", dem, mapOf("vers" to r.optString("name"))) }
            }, { relier.value = null })
    }
}

/** Les références, groupées par catégorie. */
@Composable
fun ReferencesView(url: String, apres: () -> Unit) {
    // Filled by charger, already sorted case-insensitively by name.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val demandes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val message = remember { mutableStateOf<String?>(null) }
    val recherche = remember { mutableStateOf("") }
    val nouveauNom = remember { mutableStateOf("") }
    val nouvelleCat = remember { mutableStateOf("") }
    val choisie = remember { mutableStateOf<JSONObject?>(null) }
    val renommer = remember { mutableStateOf<JSONObject?>(null) }
    val memeChose = remember { mutableStateOf<JSONObject?>(null) }
    val supprimer = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // A single load with no polling; it runs at start and after each accepted action.
    suspend fun charger() {
        try {
            val rup = Api.tablette(url).o("ruptures")
            items.value = referencesDe(rup).sortedBy { it.optString("name").lowercase() }
            demandes.value = rup?.a("demandes").objets()
            message.value = null
        } catch (e: Exception) { message.value = "Les données du serveur n'ont pas pu être lues." }
    }

    // Unlike DemandesBloc, apres runs only after success and after the reload, so a refused action
    // leaves the caller untouched.
    fun agir(action: String, nom: String, extra: Map<String, Any> = emptyMap()) = scope.launch {
        try {
            Api.tabletteEnvoyer(url, "references", mapOf("action" to action, "name" to nom) + extra)
            charger()
            apres()
        } catch (e: Exception) { message.value = "Action refusée." }
    }

    // Reloads only when url changes; afterwards, only actions trigger reloads.
    LaunchedEffect(url) { charger() }

    // With no references this list is empty, so no category button is drawn and additions fall
    // back to "Autres".
    val categories = items.value.map { it.s("cat") ?: "Autres" }.distinct().sorted()
    val filtre = simple(recherche.value)
    // An empty filter shows everything; otherwise the name is matched through simple, like the
    // outage search.
    val filtrees = if (filtre.isEmpty()) items.value
        else items.value.filter { simple(it.optString("name")).contains(filtre) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        message.value?.let { item { Text(it, color = Palette.rouge) } }

        section("Nouvelle référence", "nouv") {
            OutlinedTextField(nouveauNom.value, { nouveauNom.value = it }, label = { Text("Nom") })
            for (c in categories) {
                TextButton(onClick = { nouvelleCat.value = c }) { Text(if (c == nouvelleCat.value) "• $c" else c) }
            }
            TextButton(onClick = {
                val nom = nouveauNom.value.trim()
                if (nom.isNotEmpty()) {
                    // An empty name is ignored. The field is cleared right after the request
                    // starts, before the server answers.
                    agir("add", nom, mapOf("cat" to nouvelleCat.value.ifEmpty { "Autres" }))
                    nouveauNom.value = ""
                }
            }) { Text("Ajouter") }
        }

        if (demandes.value.isNotEmpty()) item {
            // Reloads this list and also tells the caller, so both screens pick up the change.
            DemandesBloc(url, demandes.value, items.value) {
                scope.launch { charger() }
                apres()
            }
        }

        item {
            OutlinedTextField(recherche.value, { recherche.value = it }, placeholder = { Text("Rechercher une référence") })
        }

        // Categories appear in natural string order, each as its own keyed section.
        for ((cat, liste) in filtrees.groupBy { it.s("cat") ?: "Autres" }.toSortedMap()) {
            section(cat, "c-$cat") {
                for (r in liste) Text(r.optString("name"), Modifier.clickable { choisie.value = r })
            }
        }

        // Checks the unfiltered list, so a search with no match shows no message.
        if (items.value.isEmpty()) item { Text("Aucune référence.") }
        item { Spacer(Modifier.height(16.dp)) }
    }

    // ---- Dialogues ----
    choisie.value?.let { r ->
        DialogueChoix(r.optString("name"), listOf(
            Choix("Renommer") { renommer.value = r },
            Choix("Même chose que…") { memeChose.value = r },
            Choix("Supprimer", true) { supprimer.value = r },
        ), { choisie.value = null })
    }

    // The old name goes as "name" and the typed one as "newName".
    renommer.value?.let { r ->
        DialogueSaisie("Renommer", null, r.optString("name"), "Nouveau nom", fermer = { renommer.value = null }) { n ->
            agir("rename", r.optString("name"), mapOf("newName" to n))
        }
    }

    // Offers every other reference, excluding the chosen one by exact name.
    memeChose.value?.let { r -> DialogueChoix("« ${r.optString("name")} » est la même chose que…",
        items.value.filter { it.optString("name") != r.optString("name") }.map { o ->
            Choix(o.optString("name")) { agir("alias", r.optString("name"), mapOf("vers" to o.optString("name"))) }
        }, { memeChose.value = null }) }

    // Deletion is sent only after the confirmation.
    supprimer.value?.let { r -> Confirmer(
        "Supprimer « ${r.optString("name")} » ?", "Supprimer", { supprimer.value = null },
    ) { agir("delete", r.optString("name")) } }
}

/** Texte ramené à l'essentiel pour comparer des noms : minuscules, sans accents ni espaces en trop. */
internal fun simple(t: String): String =
    Normalizer.normalize(t.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").trim().replace(Regex("\\s+"), " ")

/** Recharge data.json de la tablette dans [d], comme le chargement de RupturesView. */
internal suspend fun charger(url: String, d: MutableState<JSONObject?>, message: MutableState<String?>) {
    try {
        d.value = Api.tablette(url)
        message.value = null
    } catch (e: Exception) {
        message.value = if (e.message == "Pas de connexion au serveur.") "Impossible de joindre le serveur."
            else "Les données du serveur n'ont pas pu être lues."
    }
}

/** Le definir de RupturesView pour ses morceaux ; [aRetirer] joue le rôle de « nouveau ». */
internal fun definir(
    portee: CoroutineScope, url: String, equipier: Boolean, prenom: MutableState<String>, info: MutableState<String?>,
    d: MutableState<JSONObject?>, message: MutableState<String?>, nom: String, kind: String, aRetirer: Boolean = false,
) = portee.launch {
    try {
        val rep = Api.tabletteEnvoyer(url, "ruptures/set", mapOf(
            "name" to nom, "kind" to kind, "from" to prenom.value,
            "manager" to (!equipier && !aRetirer), "stock" to (equipier || aRetirer),
        ))
        info.value = if (rep.optBoolean("demande"))
            "« $nom » n'est pas une référence : demande envoyée, à confirmer dans « Demandes de référence »."
        else null
        charger(url, d, message)
    } catch (e: Exception) { message.value = e.message }
}

/** Le raisonPour de RupturesView pour ses morceaux. */
internal fun raisonPour(
    portee: CoroutineScope, url: String, prenom: MutableState<String>, d: MutableState<JSONObject?>,
    message: MutableState<String?>, nom: String, r: String,
) = portee.launch {
    try {
        Api.tabletteEnvoyer(url, "ruptures/reason", mapOf("name" to nom, "reason" to r, "from" to prenom.value))
        charger(url, d, message)
    } catch (e: Exception) { message.value = e.message }
}

/** L'agir de DemandesBloc pour DemandesBlocContent : apres passe après la réussite comme après l'échec. */
internal fun agir(
    portee: CoroutineScope, url: String, apres: () -> Unit, erreur: MutableState<String?>,
    action: String, d: JSONObject, extra: Map<String, Any> = emptyMap(),
) = portee.launch {
    try {
        Api.tabletteEnvoyer(url, "references", mapOf("action" to action, "name" to d.optString("name")) + extra)
        erreur.value = null
    } catch (e: Exception) { erreur.value = "Action refusée." }
    apres()
}

/**
 * Fenêtre bloquante de la tablette : les produits désactivés sur la borne que personne n'a pris en
 * charge. On coche, puis on dit pourquoi ; elle disparaît quand data.json ne les liste plus.
 */
@Composable
fun RupturesAuto(ruptures: List<String>, cochees: SnapshotStateList<String>, portee: CoroutineScope, url: String) {
    val message = remember { mutableStateOf<String?>(null) }
    fun raison(r: String) = portee.launch {
        try {
            for (n in cochees.toList()) {
                Api.tabletteEnvoyer(url, "ruptures/reason", mapOf("name" to n, "reason" to r, "from" to "Tablette"))
                cochees.remove(n)
            }
            message.value = null
        } catch (e: Exception) { message.value = e.message }
    }
    Column(
        Modifier.fillMaxWidth(0.92f).clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Désactivé sur la borne", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Coche les produits puis dis pourquoi : la tablette reste bloquée tant que ce n'est pas fait.",
            color = KP.gris, fontSize = 14.sp)
        MessageErreur(message.value)
        for (n in ruptures) {
            val cochee = n in cochees
            Row(Modifier.fillMaxWidth().clickable { if (cochee) cochees.remove(n) else cochees.add(n) },
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(cochee, { if (cochee) cochees.remove(n) else cochees.add(n) })
                Text(n, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        val actif = cochees.isNotEmpty()
        BoutonKP("Plus de stock", Palette.rouge, actif) { raison("Plus de stock") }
        BoutonKP("Pas vendu jusqu'à nouvel ordre", KP.gris, actif) { raison("Volontaire, jusqu'à nouvel ordre") }
        BoutonKP("Réactivé sur la borne : vérifier", Palette.vert, actif) {
            portee.launch { for (n in cochees.toList()) verifierRupture(url, n); cochees.clear() }
        }
    }
}
