package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clamps to 0–100 before rounding, so 150 gives 100 and 42.6 gives 43.
 */
internal fun carteIndiceBorne(x: Double): Int = Math.round(x.coerceIn(0.0, 100.0)).toInt()
private fun carteIndiceValue(state: MutableFloatState): Float = state.floatValue
private fun carteIndiceChecked(state: MutableState<Boolean>): Boolean = state.value
private fun carteIndiceSetChecked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Rounds the weight to one decimal and stores it per code in the preferences.
private fun carteIndiceOnChange(code: String, state: MutableFloatState, value: Float) { carteIndiceLambda226(state, Math.round(value * 10f) / 10f); Api.prefs.edit().putFloat("indicePoidsMS-$code", carteIndiceValue(state)).apply() }
/**
 * Writes 0.5 under the same key as carteIndiceOnChange, so a reset cannot be told apart from
 * choosing 0.5.
 */
private fun carteIndiceReset(code: String, state: MutableFloatState) { carteIndiceLambda226(state, 0.5f); Api.prefs.edit().putFloat("indicePoidsMS-$code", 0.5f).apply() }
@Composable
fun BadgePoints(delta: Double) {
    // Within ±0.05 the delta counts as no change and shows grey. A rise shows red and a fall shows
    // green.
    val couleur = when { delta > 0.05 -> Palette.rouge; delta < -0.05 -> Palette.vert; else -> KP.gris }
    // Only a rise gets an explicit "+". A negative delta already carries its minus sign from the
    // format.
    val signe = if (delta > 0.05) "+" else ""
    // String.format follows the default locale, so the decimal separator is forced to a comma
    // afterwards. For example, 2.34 becomes "2,3 pt".
    val s = String.format("%.1f pt", delta).replace(".", ",")
    Text("$signe$s",
         modifier = Modifier.clip(RoundedCornerShape(50)).background(couleur.copy(alpha = 0.18f)).padding(horizontal = 9.dp, vertical = 4.dp),
         color = couleur, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
