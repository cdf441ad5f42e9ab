package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Triple
import org.json.JSONObject

private fun tableauTriple(state: MutableState<Triple<String, Double, Double?>>): Triple<String, Double, Double?> = state.value

private fun tableauBool(state: MutableState<Boolean>): Boolean = state.value

private fun setTableauTriple(state: MutableState<Triple<String, Double, Double?>>, triple: Triple<String, Double, Double?>) { state.value = triple }

private fun setTableauBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// One order row: number, entry time, preparation time (or "en cours"); tapping selects the order.
@Composable
private fun tableauLigne(tripleState: MutableState<Triple<String, Double, Double?>>, couleur: (Double) -> Color, triple: Triple<String, Double, Double?>, modal: Boolean) {
    val (num, entree, prep) = triple
    Row(
        Modifier.fillMaxWidth().clickable { setTableauTriple(tripleState, triple) }.padding(start = if (modal) 16.dp else 0.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Numbers longer than five characters show only their last four, so "123456" reads
        // "#3456"; five or fewer are shown whole.
        Text("#" + (if (num.length > 5) num.takeLast(4) else num), Modifier.width(70.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(heureDe(entree), Modifier.weight(1f), color = KP.gris, fontSize = 15.sp)
        // A null preparation time means the order is still being prepared; otherwise the colour
        // comes from the time itself.
        if (prep != null) Text(minutesSecondes(prep), color = couleur(prep), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        else Text("en cours", color = Palette.bleu, fontSize = 13.sp)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KP.gris)
    }
}

// Order item with its options, note and nested sub-items, indented by nesting level.
@Composable
private fun ArticleCommande(node: JSONObject, niveau: Int) {
    // Each nesting level adds 14 dp of indent, so a level-2 sub-item starts 28 dp in.
    Column(Modifier.padding(start = (niveau * 14).dp)) {
        // A missing quantity counts as 1, and the "q ×" prefix appears only above 1.
        val q = node.optInt("q", 1)
        // The name is read from "name", then "n", then "nom", falling back to "?" when none is
        // present.
        val nom = s(node, "name") ?: s(node, "n") ?: s(node, "nom") ?: "?"
        val label = (if (q > 1) "$q × " else "") + nom
        Text(label, fontSize = if (niveau == 0) 16.sp else 14.sp, fontWeight = if (niveau == 0) FontWeight.SemiBold else FontWeight.Normal)
        for (opt in textes(a(node, "opts"))) {
            // The " :: " separator inside an option is shown as " : ".
            val ligne = "· " + opt.replace(" :: ", " : ")
            Text(ligne, color = KP.gris, fontSize = 13.sp)
        }
        val note = s(node, "note")
        // Empty notes are hidden, just like missing ones.
        if (!note.isNullOrEmpty()) {
            Text("Note : $note", color = Palette.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        for (sub in objets(a(node, "sub"))) {
            ArticleCommande(sub, niveau + 1)
        }
    }
}

private fun setObjectState(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun setObjectList2(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun setObjectList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }

private fun setDoubleState(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setStringState(state: MutableState<String?>, value: String?) { state.value = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setDoubleState2(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setDoubleState3(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setStringState2(state: MutableState<String?>, value: String?) { state.value = value }

private fun setDoubleState4(state: MutableDoubleState, value: Double) { state.doubleValue = value }

private fun setDoubleState5(state: MutableDoubleState, value: Double) { state.doubleValue = value }

// Geometry helpers for the charts

private fun comparaisonX(left: Float, count: Int, w: Float, index: Int): Float = left + index.toFloat() / (count - 1) * w

/**
 * Canvas y grows downward, so maxY minutes lands at the top and zero at h; with h = 200 and maxY =
 * 30, 15 minutes gives y = 100.
 */
private fun comparaisonY(h: Float, maxY: Double, minutes: Double): Float = h - (minutes / maxY).toFloat() * h

/**
 * Same mapping as the comparison chart, shifted down by the top margin pad; with pad = 20 the
 * 15-minute point lands at 120.
 */
private fun courbeServiceY(pad: Float, h: Float, maxY: Double, minutes: Double): Float = pad + h - (minutes / maxY).toFloat() * h
