/*
 * Renders two Compose sections of a losses screen from JSON objects. The entry section switches on
 * the trimmed search text. From two characters on, it lists matches drawn from the event's
 * suggested searches and product names. Below that, it shows the event's products as buttons.
 * Search choices go to ouvrir with a name, a unit and a step. The links section lists each link
 * with its origin and a button that hands relierPerte to pertesViewAct. Neither function creates
 * state of its own; both read and write the MutableState holders passed in.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The caller owns every holder passed here; the search field and click handlers write into them,
 * and ouvrir receives the same set.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.PertesSaisieSection(
    ev: JSONObject,
    edition: MutableState<Boolean>,
    recherche: MutableState<String>,
    unite: MutableState<String>,
    quantite: MutableDoubleState,
    texteQuantite: MutableState<String>,
    saisie: MutableState<String>,
    pasProduit: MutableState<Pair<String, Double>?>
) {
    // optBoolean yields false when peutModifier is absent, so the edit link then stays hidden.
    if (ev.optBoolean("peutModifier")) {
        Text("Modifier les produits", modifier = Modifier.clickable { edition.value = true }.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 0.dp), color = Palette.bleu, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    }
    Box(modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp)) { ChampKP(recherche.value, { recherche.value = it }, "Chercher un produit (sandwich, ingrédient…)") }
    // The trimmed text is both what gets searched and what is offered as a new name, so "  a "
    // counts as one character.
    val aff = recherche.value.trim()
    // Fewer than two characters, including an empty field, shows the product buttons instead of
    // results.
    if (aff.length >= 2) {
        // on cherche dans les recherches proposées et dans tout le catalogue des produits
        val tout = objets(
            jsonArray(ev, "produits")
        )
        // A name can appear twice, once as a suggested search and once as a product; trouverPerte
        // receives the combined list unchanged.
        val suggeres = textes(jsonArray(ev, "recherche")) + tout.map { it.optString("nom") }
        val trouves = trouverPerte(aff, suggeres)
        for (n in trouves) {
            // The match is exact and case-sensitive, and the first product with that name wins
            // when several share it.
            val p = tout.firstOrNull { it.optString("nom") == n }
            Text(n, modifier = Modifier.fillMaxWidth().clickable {
                // When p is null, because the name came only from suggested searches, the unit
                // falls back to "pièce" and the step to 1.0.
                ouvrir(unite, quantite, texteQuantite, saisie, recherche, pasProduit, n, p?.optString("unite") ?: "pièce", p?.optDouble("pas", 1.0) ?: 1.0)
            }.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        }
        // The free entry is hidden only when a result equals the query ignoring case, so "pain"
        // with only "Pain complet" found still offers "+ Noter « pain »".
        if (trouves.none { it.equals(aff, ignoreCase = true) }) {
            // Ce qui est tapé n'existe pas encore : on ouvre directement la saisie avec ce nom.
            Text("+ Noter « $aff »", modifier = Modifier.fillMaxWidth().clickable {
                // A typed name has no product, so it opens with the same defaults as an unmatched
                // suggestion.
                ouvrir(unite, quantite, texteQuantite, saisie, recherche, pasProduit, aff, "pièce", 1.0)
            }.padding(horizontal = 16.dp, vertical = 12.dp), color = Palette.bleu, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // Au repos : les produits de l'événement sortent en gros boutons.
        val populaires = objets(jsonArray(ev, "produits"))
        // When objets yields no products, an explanatory text replaces the empty button row.
        if (populaires.isEmpty()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Les gros boutons arrivent tout seuls", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text("Les produits que le restaurant achète le plus (d'après les bons de livraison) apparaîtront ici en gros boutons. En attendant, cherche le produit au-dessus.", color = KP.gris, fontSize = 14.sp)
            }
        } else {
            FlowRow(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // PertesProduitItem receives the same holders that the search results pass to
                // ouvrir.
                with(PertesProduitItem(ev, unite, quantite, texteQuantite, saisie, recherche, pasProduit)) { Render() }
            }
        }
    }
}

// Section content listing each linked name, how it was linked, and a button to act on the link.
@Composable
internal fun ColumnScope.PertesLiensSection(
    liens: List<JSONObject>,
    portee: CoroutineScope,
    restoId: String,
    eState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
) {
        // Separators go only between links, so a single link shows none.
        liens.forEachIndexed { i, lien ->
            if (i > 0) SeparateurKP(16)
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "« ${lien.optString("nom")} » → ${lien.optString("ref")}",
                        fontWeight = FontWeight.SemiBold, fontSize = 15.sp
                    )
                    // Only a value equal to "ia" shows the AI label; every other result shows the
                    // by-hand label.
                    Text(
                        if (lien.s("par") == "ia") "relié par l'IA" else "relié à la main",
                        color = KP.gris, fontSize = 12.sp
                    )
                }
                // relierPerte(restoId, lien) is handed to pertesViewAct as a lambda with portee,
                // eState and messageState, so pertesViewAct decides how it runs.
                TextButton(onClick = {
                    pertesViewAct(portee, eState, messageState) { relierPerte(restoId, lien) }
                }) { Text("Défaire") }
            }
        }
        // The explanation stays below the list and shows even when liens is empty.
        Text(
            "Quand l'équipe tape un nom à sa façon, l'IA le relie au bon produit et les pertes sont comptées ensemble.",
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            color = KP.gris, fontSize = 12.sp
        )
    }
