package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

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
    // An empty "par" counts as absent. The header then says "Quelqu'un", and the footer note ends
    // at "oublié." with no name.
    val par = d.s("par")?.takeIf { it.isNotEmpty() }
    section("Dernier remplissage", "apres-resume") {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A missing "debut" reads as 0, so the epoch is formatted. Day names are French, and
            // the time is in the device's time zone.
            Text("${par ?: "Quelqu'un"} est descendu " +
                    SimpleDateFormat("EEEE HH:mm", Locale.FRANCE).format(Date(d.optLong("debut"))),
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((nom, ms) in durees(d)) {
                    // Each duration box takes an equal share of the row's width.
                    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(KP.fond).padding(10.dp)) {
                        Text(nom, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(texteDuree(ms), fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    }
                }
            }
            val remontes = objets(d.a("remontes"))
            if (remontes.isNotEmpty()) {
                // The "s" is added only for more than one product.
                Text("Remonté · ${remontes.size} produit" + (if (remontes.size > 1) "s" else ""),
                    color = KP.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(remontes.joinToString(", ") { it.optString("nom") + " × " + it.optInt("qty") },
                    fontSize = 14.sp)
            }
            val oublies = objets(d.a("oublies"))
            if (oublies.isNotEmpty()) {
                Text("Pas remonté : " + oublies.joinToString(", ") { it.optString("nom") + " × " + it.optInt("qty") },
                    color = Palette.orange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    val aj = objets(d.a("ajouts"))
    section("Ajouté après (oublié)", "apres-ajouts") {
        if (aj.isEmpty()) {
            Text("Rien d'ajouté pour l'instant.", Modifier.padding(16.dp), color = KP.gris, fontSize = 14.sp)
        }
        // The index passed to retirer is the position in the "ajouts" array as read from d.
        // Separators go only between rows.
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
        // A non-null choisi replaces the search with quantity entry for that name. Annuler returns
        // to the search.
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
                // Nothing is suggested, not even the add-as-typed row, until the normalized query
                // has at least two characters.
                if (q.length >= 2) {
                    // Duplicate names are merged first, then matches are sorted and cut to six.
                    // For example, "Crè" normalizes to "cre" and matches "Crème" and "Crêpe".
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
                    // The add-as-typed row shows only when none of the six listed names equals the
                    // trimmed query, ignoring case. Accents still count here, unlike in the
                    // filter, so "creme" still offers a new entry next to "Crème".
                    if (trouves.none { it.lowercase(Locale.ROOT) == recherche.trim().lowercase(Locale.ROOT) }) {
                        Row(Modifier.fillMaxWidth().clickable {
                            // The trimmed query becomes the product name, which allows products
                            // absent from noms.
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
                // When "limite" gives no value, the fixed text "demain 13:30" is shown instead.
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
