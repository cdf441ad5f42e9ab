package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import org.json.JSONObject

private fun equipierList(state: MutableState<List<JSONObject>>) = state.value

private fun equipierDetail(state: MutableState<JSONObject?>) = state.value

private fun equipierTextA(state: MutableState<String>) = state.value

private fun equipierTextB(state: MutableState<String>) = state.value

private fun equipierFlagA(state: MutableState<Boolean>) = state.value

private fun setEquipierFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun equipierFlagB(state: MutableState<Boolean>) = state.value

private fun setEquipierFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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
        // The label beside the icon names the action.
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = couleur)
        Spacer(Modifier.width(5.dp))
        Text(label, color = couleur, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

fun texteDuree(ms: Double): String {
    // Rounds to the nearest minute and clamps negatives to 0. Math.round gives 0 for NaN, so a
    // missing timestamp shows "0 min". For example, 5,400,000 ms is 90 min.
    val totalMin = max(0, Math.round(ms / 60000).toInt())
    // From 60 min on, minutes are zero-padded, so 90 gives "1 h 30" and 65 gives "1 h 05".
    return if (totalMin < 60) "$totalMin min" else "${totalMin / 60} h ${String.format("%02d", totalMin % 60)}"
}

// The "Total" duration starts at the counting start when there is one, else at the descent start.
fun durees(d: JSONObject): List<Pair<String, Double>> {
    // optDouble yields NaN for an absent key, so "Descente" becomes NaN instead of being dropped.
    val debut = d.optDouble("debut")
    val fin = d.optDouble("fin")
    val compteDebut = d.d("compteDebut")
    val compteFin = d.d("compteFin")
    // "Comptage" appears only when both counting bounds exist; the other two entries are always
    // returned.
    return listOfNotNull(
        (if (compteDebut != null && compteFin != null) "Comptage" to (compteFin - compteDebut) else null),
        "Descente" to (fin - debut),
        "Total" to (fin - (compteDebut ?: debut))
    )
}
