package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.abs

@Composable
fun Tableau(list: List<JSONObject>, detail: JSONObject?, couleur: (Double?) -> Color) {
    // Numeric values render as Long, so 12.0 shows as "12". A missing "num" shows "?".
    val numero: (JSONObject) -> String = { c ->
        val v = c.opt("num")
        if (v == null) "?" else if (v is Number) v.toLong().toString() else v.toString()
    }
    // Rows without "s" are dropped, and rows are sorted newest start first.
    var lignes = list.mapNotNull { c ->
        val d = c.dblOrNull("s") ?: return@mapNotNull null
        // A wait counts only once "e" is present, so an order with a stale "wait" but no end still
        // reads "en cours".
        Triple(numero(c), d, if (c.dblOrNull("e") != null) c.dblOrNull("wait") else null)
    }.sortedByDescending { it.second }
    // Repli : si la liste ne donne aucune commande, on déduit depuis le détail (ngLog)
    if (lignes.isEmpty()) {
        val log = objets(detail?.arr("ngLog"))
        lignes = log.mapNotNull { c ->
            val d = isoMs(c.str("startTime")) ?: return@mapNotNull null
            val num = c.opt("orderNumber")?.toString() ?: "?"
            val e = isoMs(c.str("endTime"))
            // Wait in minutes from two ms timestamps, e.g. an end 150000 ms after the start gives
            // 2.5. A missing end leaves it null, which means "en cours".
            Triple(num, d, e?.let { (it - d) / 60000.0 })
        }.sortedByDescending { it.second }
    }

    if (lignes.isEmpty()) {
        Text("Aucune commande.", color = KP.gris, fontSize = 13.sp, modifier = Modifier.padding(vertical = 30.dp))
        return
    }

    // Commande sélectionnée, affichée dans la popup
    var selection by remember { mutableStateOf<Triple<String, Double, Double?>?>(null) }
    // Vue Chaque commande / Par minute — persistée
    var parMinute by remember { mutableStateOf(Api.prefs.getBoolean("tableauParMinute", false)) }
    // Expanded minutes are keyed by their label and live only in this composition, unlike
    // parMinute.
    val minutesOuvertes = remember { mutableStateListOf<String>() }

    @Composable
    fun ligne(l: Triple<String /*num*/, Double /*debut*/, Double? /*wait*/>, fleche: Boolean) {
        Row(modifier = Modifier.fillMaxWidth().clickable { selection = l }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Inside a minute group the columns swap: time first, then number.
            Text(if (fleche) heureDe(l.second) else l.first, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
            Text(if (fleche) l.first else heureDe(l.second), fontSize = 16.sp, color = KP.texte, modifier = Modifier.weight(1f))
            val wait = l.third
            if (wait != null) Text(minutesSecondes(wait), fontSize = 17.sp, fontWeight = FontWeight.Black, color = couleur(wait))
            else Text("en cours", fontSize = 13.sp, color = Palette.bleu)
        }
    }

    Segments(listOf("une" to "Chaque commande", "minute" to "Par minute"), if (parMinute) "minute" else "une", { k ->
        parMinute = (k == "minute")
        // Saved on every toggle so the chosen view is restored on the next composition.
        Api.prefs.edit().putBoolean("tableauParMinute", parMinute).apply()
    })
    Spacer(Modifier.height(10.dp))

    // En-tête
    Row(modifier = Modifier.padding(bottom = 8.dp)) {
        Text(if (parMinute) "Heure" else "N°", color = KP.gris, fontSize = 12.sp, modifier = Modifier.width(70.dp))
        Text(if (parMinute) "Commandes" else "Heure", color = KP.gris, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(if (parMinute) "Attente max" else "Attente", color = KP.gris, fontSize = 12.sp)
    }

    Text("${lignes.size} commande${if (lignes.size > 1) "s" else ""} aujourd'hui", color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))

    if (parMinute) {
        // groupBy keeps first-seen order, so minute groups stay newest first. Orders whose times
        // format to the same minute label share a group.
        val groupes = lignes.groupBy { heureDe(it.second) }
        for ((minute, lots) in groupes) {
            val ouvert = minute in minutesOuvertes
            Row(modifier = Modifier.fillMaxWidth().clickable { if (ouvert) minutesOuvertes.remove(minute) else minutesOuvertes.add(minute) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(minute, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
                Text("${lots.size} commande${if (lots.size > 1) "s" else ""}", fontSize = 15.sp, fontWeight = if (lots.size > 1) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (lots.size > 1) KP.texte else KP.gris, modifier = Modifier.weight(1f))
                // Worst wait among the finished orders in the minute. It is null when all of them
                // are still in progress.
                val pire = lots.mapNotNull { it.third }.maxOrNull()
                if (pire != null) Text(minutesSecondes(pire), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = couleur(pire))
                else Text("en cours", fontSize = 13.sp, color = Palette.bleu)
                Icon(if (ouvert) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = if (ouvert) "Fermer" else "Ouvrir", tint = KP.gris, modifier = Modifier.size(18.dp))
            }
            if (ouvert) for (l in lots) ligne(l, fleche = true)
            HorizontalDivider(color = KP.trait)
        }
    } else {
        for (l in lignes) {
            ligne(l, fleche = false)
            HorizontalDivider(color = KP.trait)
        }
    }

    val sel = selection
    if (sel != null) {
        // Matches the selected row back to its order by number and by a start within 1000 of the
        // row's start. Rows built from ngLog have no order with "s", so cmdSel stays null and the
        // dialog shows only the row's own data.
        val cmdSel = list.firstOrNull { numero(it) == sel.first && (it.dblOrNull("s") ?: 0.0).let { s -> abs(s - sel.second) < 1000 } }
        val modeLabel = mapOf("SIT_IN" to "Sur place", "TAKE_AWAY" to "À emporter", "DELIVERY" to "Livraison", "DRIVE" to "Drive")
        AlertDialog(onDismissRequest = { selection = null }, confirmButton = { TextButton(onClick = { selection = null }) { Text("OK") } },
            title = { Text("Commande #${sel.first}", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Infos de base (depuis la ligne)
                    Text("Arrivée en cuisine : " + heureDe(sel.second), fontSize = 14.sp)
                    val fin = cmdSel?.dblOrNull("e")
                    if (fin != null) Text("Prête : " + heureDe(fin), fontSize = 14.sp)
                    Text("Attente : " + (sel.third?.let { minutesSecondes(it) + " min" } ?: "en cours"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = sel.third?.let { couleur(it) } ?: Palette.bleu)
                    // Modes are matched after uppercasing, and an unknown mode is shown as
                    // received.
                    cmdSel?.str("mode")?.let { m -> Text("Mode : " + (modeLabel[m.uppercase()] ?: m), fontSize = 14.sp) }
                    cmdSel?.str("client")?.takeIf { it.isNotEmpty() }?.let { Text("Client : $it", fontSize = 14.sp) }
                    // Statut d'encaissement
                    cmdSel?.str("orderStatus")?.uppercase()?.takeIf { it.isNotEmpty() }?.let { st ->
                        val payee = (st == "PAID" || st == "CLOSED")
                        Text("Paiement : " + if (payee) "Payée" else "À encaisser", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (payee) Palette.vert else Palette.orange)
                    }
                    HorizontalDivider(color = KP.trait)
                    // Articles de la commande ; si vides, on l'indique
                    val items = objets(cmdSel?.arr("items"))
                    if (items.isEmpty()) {
                        // With no items, an order that started under 30 minutes ago (30 × 60000
                        // ms) shows a spinner. Older orders show a message saying the items are
                        // unavailable.
                        if (System.currentTimeMillis() - sel.second < 30 * 60_000L) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                                Text("  Chargement des articles…", fontSize = 13.sp, color = KP.gris)
                            }
                        } else Text("Le détail des articles n'est pas disponible pour cette commande.",
                            fontSize = 13.sp, color = KP.gris)
                    }
                    for (article in items) ArticleCommande(article, 0)
                }
            })
    }
}

// Une ligne d'article (avec ses modificateurs), récursive sur les sous-items
@Composable
private fun ArticleCommande(article: JSONObject, niveau: Int) {
    val mods = objets(article.arr("modifiers"))
    Column(modifier = Modifier.fillMaxWidth()) {
        // A missing qty is shown as 1. Each nesting level indents by 16 dp.
        Text(buildString { if (niveau > 0) append("• "); append("${article.str("name", "?")} x${article.opt("qty") ?: 1}") },
            fontWeight = FontWeight.Bold, fontSize = if (niveau > 0) 13.sp else 14.sp,
            modifier = Modifier.padding(start = (niveau * 16).dp))
        for (m in mods) {
            val n = m.str("name")
            // Modifiers without a name are skipped.
            if (n.isNotEmpty()) Text("↳ $n", color = Palette.gris, fontSize = 12.sp, modifier = Modifier.padding(start = ((niveau + 1) * 16).dp))
        }
        // Recursion depth follows the nesting of "items" in the data.
        for (sub in objets(article.arr("items"))) ArticleCommande(sub, niveau + 1)
    }
}
