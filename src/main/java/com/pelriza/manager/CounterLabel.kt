/*
 * Shows a setting's text as a bold blue label that can be tapped. Tapping sets ouvert to true for
 * the caller to act on, and nothing here sets it back to false.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun CounterLabel(values: JSONObject, key: String, ouvert: MutableState<Boolean>) {
    // optString returns an empty string for a missing key, so both a missing and an empty value
    // show as a dash.
    val v = values.optString(key).ifEmpty { "—" }
    Text(v, modifier = Modifier.clickable { ouvert.value = true }.padding(8.dp),
        color = Palette.bleu, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
