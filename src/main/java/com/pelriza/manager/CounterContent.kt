/*
 * Shows an integer setting in one row: a minus button, the value with an optional unit, and a plus
 * button. The number shown comes from values under key each time this composes, not from local
 * state. Each tap launches a coroutine in the caller's scope that writes through modele, so the
 * row shows the new number only once it composes again with updated values.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CounterContent(values: JSONObject, key: String, scope: CoroutineScope,
    modele: ReglagesModele, config: JSONObject) {
    // optInt gives 0 when the key is missing or not numeric, so an unset setting shows as 0. Both
    // taps step from this value as read in this composition.
    val current = values.optInt(key)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The minus tap passes the current value and config to clampedMinUpdate rather than
        // working out the new value inline, as the plus tap does below.
        Box(Modifier.size(44.dp).clip(CircleShape).background(KP.actifFond)
            .clickable { scope.launch { clampedMinUpdate(modele, key, config, current) } }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Remove, contentDescription = "Moins") }
        // A space and the unit are added only when the "unite" lookup is non-null, so 5 with unite
        // "min" shows "5 min" and otherwise just "5".
        Text("$current" + (config.s("unite")?.let { " $it" } ?: ""),
            modifier = Modifier.widthIn(min = 54.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // Increments are capped at the "max" lookup, or 999 when that is null: 998 becomes 999,
        // and a tap at 999 writes 999 again.
        Box(Modifier.size(44.dp).clip(CircleShape).background(KP.actifFond)
            .clickable { scope.launch { modele.maj(key, minOf(config.i("max") ?: 999, current + 1)) } }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Add, contentDescription = "Plus") }
    }
}
