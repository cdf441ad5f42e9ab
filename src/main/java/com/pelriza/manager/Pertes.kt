/*
 * Records wasted products for one restaurant and lists the day's losses. PertesView holds the
 * screen state and loads the loss state on entry. Every change goes through pertesViewAct, which
 * swaps the whole server answer into e or puts the error into message. A non-empty saisie opens
 * the quantity dialog that ouvrir prepares, relierDe opens the linking dialog, and edition opens
 * the product editor, whose list is posted back the same way. trouverPerte ranks product names
 * against a search, and texteQ and euros turn numbers into French-format text.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Unités proposées à la saisie d'une perte, en plus de celle du produit. */
private val UNITES = listOf("pièce", "portion", "kg")

/**
 * Les noms de [liste] qui vont avec [q], les plus proches d'abord : identique, puis commençant par
 * [q], puis un mot commençant par [q], puis contenant [q], puis contenu dans [q], puis un mot commun.
 */
fun trouverPerte(q: String, liste: List<String>): List<String> {
    // The query and each name both go through simple, so matching compares simplified forms; a
    // query that simplifies to nothing matches no name.
    val c = simple(q)
    if (c.isEmpty()) return emptyList()
    // Only words of three characters or more count in the last tier, so a short word like "de"
    // can't link two names.
    val mots = c.split(" ").filter { it.length >= 3 }
    return liste.mapNotNull { n ->
        val t = simple(n)
        // The first true case wins. With c = "pain": t = "pain" scores 0, "pain de mie" 1, "gros
        // pain" 2 (the leading spaces make that test match at a word start), "copains" 3 and "pai"
        // 4. With c = "pain complet", "complet maison" scores 5 through the word list.
        val score = when {
            // An empty name is dropped first, because the empty string is contained in any query
            // and would otherwise score 4.
            t.isEmpty() -> return@mapNotNull null
            t == c -> 0
            t.startsWith(c) -> 1
            " $c" in " $t" -> 2
            c in t -> 3
            t in c -> 4
            mots.any { it in t } -> 5
            else -> return@mapNotNull null
        }
        // Each kept name is paired with its score for ScoreComparator. After sorting only the
        // names remain, and distinct keeps the first place of a name listed twice.
        JSONObject().put("n", n).put("s", score)
    }.sortedWith(ScoreComparator()).map { it.optString("n") }.distinct()
}

/** Quantité lisible : 2.0 → « 2 », 0.5 → « 0,5 ». */
fun texteQ(q: Double): String = "%.2f".format(Locale.FRANCE, q).trimEnd('0').trimEnd(',')

/** Coût en euros (pas en centimes) : « 3,60 € ». */
fun euros(e: Double): String = "%.2f €".format(Locale.FRANCE, e)

/** Ouvre la saisie de la perte de [nom], avec l'unité et le pas du produit (un pas pour commencer). */
internal fun ouvrir(
    unite: MutableState<String>, quantite: MutableDoubleState, texteQuantite: MutableState<String>,
    saisie: MutableState<String>, recherche: MutableState<String>, pasProduit: MutableState<Pair<String, Double>?>,
    nom: String, u: String, pas: Double,
) {
    // Setting saisie to the name is what opens the quantity dialog in PertesView, which shows
    // while saisie is non-empty.
    saisie.value = nom
    // pasProduit below reads the unit after this fallback, so it never stores an empty unit.
    unite.value = u.ifEmpty { "pièce" }
    // The text goes through texteQ, so a step of 0.5 shows as "0,5".
    quantite.doubleValue = pas
    texteQuantite.value = texteQ(pas)
    pasProduit.value = unite.value to pas
    recherche.value = ""
}

/** Lance une requête des pertes ; sa réponse (l'état des pertes) remplace [e], une erreur va dans [message]. */
internal fun pertesViewAct(
    portee: CoroutineScope, e: MutableState<JSONObject?>, message: MutableState<String?>, bloc: suspend () -> JSONObject,
) {
    // The request runs in the caller's scope. On success the whole answer replaces e and clears
    // the error; on failure e keeps its last value and only message changes.
    portee.launch {
        try {
            e.value = bloc()
            message.value = null
        } catch (x: Exception) { message.value = x.message }
    }
}

/** Les pertes du restaurant : noter un produit jeté, la liste du jour, les noms reliés. */
@Composable
fun PertesView(restoId: String) {
    val e = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val recherche = remember { mutableStateOf("") }
    val unite = remember { mutableStateOf("pièce") }
    val quantite = remember { mutableDoubleStateOf(1.0) }
    val texteQuantite = remember { mutableStateOf("1") }
    val saisie = remember { mutableStateOf("") }
    val pasProduit = remember { mutableStateOf<Pair<String, Double>?>(null) }
    val edition = remember { mutableStateOf(false) }
    val relierDe = remember { mutableStateOf<String?>(null) }
    val rechercheLien = remember { mutableStateOf("") }
    val portee = rememberCoroutineScope()

    // Keyed on restoId, so switching restaurant reloads the loss state.
    LaunchedEffect(restoId) { pertesViewAct(portee, e, message) { pertesViewLoadPertes(restoId) } }

    val ev = e.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        message.value?.let { item { MessageErreur(it) } }
        info.value?.let { item { Text(it, color = Palette.vert, modifier = Modifier.padding(horizontal = 16.dp)) } }
        // Until the first answer arrives, only the error and info lines are listed.
        if (ev == null) return@LazyColumn
        section("Noter une perte", "saisie") {
            PertesSaisieSection(ev, edition, recherche, unite, quantite, texteQuantite, saisie, pasProduit)
        }
        val pertes = ev.a("pertes").objets()
        section("Pertes du jour (${pertes.size})", "liste") {
            if (pertes.isEmpty()) Text("Rien de jeté aujourd'hui.", Modifier.padding(16.dp), color = KP.gris)
            PertesListContent(pertes, ev, portee, restoId, relierDe, rechercheLien, e, message, ::pertesViewAct)
        }
        val liens = ev.a("liens").objets()
        // The linked names section needs at least one link and the peutModifier flag from the
        // server.
        if (liens.isNotEmpty() && ev.optBoolean("peutModifier")) section("Noms reliés", "liens") {
            PertesLiensSection(liens, portee, restoId, e, message)
        }
    }

    // ---- Dialogues ----
    if (saisie.value.isNotEmpty()) {
        // The dialog works from the typed text: a comma reads as a decimal point, and text that
        // doesn't parse counts as 0, which also disables Noter.
        val q = texteQuantite.value.replace(',', '.').toDoubleOrNull() ?: 0.0
        val pas = pasProduit.value?.second ?: 1.0
        // Noter captures the name and unit before clearing saisie, which closes the dialog, and
        // sets the info line before the request is sent.
        AlertDialog(
            onDismissRequest = { saisie.value = "" },
            title = { Text(saisie.value, fontSize = 20.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Minus and plus step from the parsed text by the product step and rewrite
                        // the text through texteQ; minus stops at 0. With text "1,5" and a step of
                        // 0.5, plus gives 2.0, shown as "2".
                        TextButton(onClick = { quantite.doubleValue = maxOf(0.0, q - pas); texteQuantite.value = texteQ(quantite.doubleValue) }) { Text("−", fontSize = 24.sp) }
                        ChampKP(texteQuantite.value, { texteQuantite.value = it; quantite.doubleValue = it.replace(',', '.').toDoubleOrNull() ?: 0.0 },
                            "Quantité", Modifier.width(110.dp), options = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        TextButton(onClick = { quantite.doubleValue = q + pas; texteQuantite.value = texteQ(quantite.doubleValue) }) { Text("+", fontSize = 24.sp) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The current unit is listed first, and distinct drops it from UNITES when
                        // it is already there, so each unit shows once.
                        for (u in (listOf(unite.value) + UNITES).distinct()) {
                            TextButton(onClick = { unite.value = u }) { Text(if (u == unite.value) "• $u" else u) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = q > 0, onClick = {
                    val nom = saisie.value
                    val u = unite.value
                    saisie.value = ""
                    info.value = "Perte notée : ${texteQ(q)} $u de $nom"
                    pertesViewAct(portee, e, message) { pertesViewPostPerte(restoId, nom, q, u) }
                }) { Text("Noter") }
            },
            dismissButton = { TextButton(onClick = { saisie.value = "" }) { Text("Annuler") } },
        )
    }

    // A non-null relierDe holds the loss name being linked and keeps the link dialog open; Annuler
    // or a dismiss sets it back to null.
    relierDe.value?.let { de ->
        AlertDialog(
            onDismissRequest = { relierDe.value = null },
            title = { Text("Relier « $de » à…", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { PertesViewColumnContent(e.value, de, rechercheLien, portee, restoId, relierDe, e, message, info) },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { relierDe.value = null }) { Text("Annuler") } },
        )
    }

    // The editor needs loaded state. Its save callback posts the product list through
    // pertesViewAct, so the server's answer replaces e.
    if (edition.value && ev != null) PertesProduitsEdition(ev, { edition.value = false }) { produits ->
        pertesViewAct(portee, e, message) { pertesViewPostProduits(restoId, produits) }
    }
}

/** Les gros boutons de produits à modifier : retirer, ajouter (nom, unité, pas), puis enregistrer la liste. */
@Composable
private fun PertesProduitsEdition(ev: JSONObject, fermer: () -> Unit, enregistrer: (List<Map<String, Any>>) -> Unit) {
    // The list is copied from ev once, when the editor first composes, and later changes to e
    // don't reach it. A missing pas reads as 1.0.
    val produits = remember {
        mutableStateOf(ev.a("produits").objets().map { mapOf<String, Any>("nom" to it.optString("nom"), "unite" to it.optString("unite"), "pas" to it.optDouble("pas", 1.0)) })
    }
    val nom = remember { mutableStateOf("") }
    val unite = remember { mutableStateOf(UNITES[0]) }
    val pas = remember { mutableStateOf("1") }
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Modifier les produits", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Existing pas values come from optDouble and new ones from the parsed step, so
                // the Double cast in the row holds for both.
                for (p in produits.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${p["nom"]} · par ${texteQ(p["pas"] as Double)} ${p["unite"]}", Modifier.weight(1f))
                    // List minus removes the first entry equal to p, so of two identical products
                    // only one goes per tap.
                    TextButton(onClick = { produits.value = produits.value - p }) { Text("Retirer") }
                }
                ChampKP(nom.value, { nom.value = it }, "Nouveau produit")
                Row {
                    for (u in UNITES) TextButton(onClick = { unite.value = u }) { Text(if (u == unite.value) "• $u" else u) }
                }
                ChampKP(pas.value, { pas.value = it }, "Pas", options = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // Unreadable step text counts as 0 and keeps Ajouter disabled, as does a blank
                // name.
                val p = pas.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                // Adding clears only the name, so the chosen unit and step stay for the next
                // product.
                TextButton(enabled = nom.value.isNotBlank() && p > 0, onClick = {
                    produits.value = produits.value + mapOf("nom" to nom.value.trim(), "unite" to unite.value, "pas" to p)
                    nom.value = ""
                }) { Text("Ajouter") }
            }
        },
        confirmButton = { TextButton(onClick = { fermer(); enregistrer(produits.value) }) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
    )
}
