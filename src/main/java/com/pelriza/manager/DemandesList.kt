/*
 * Renders each request as a tappable row showing restaurant, city and contacts, plus a Traiter
 * button. Tapping the row stores that record in depuis; the button runs traiterDemande in portee,
 * which bumps rafraichir so the caller can reload.
 */
package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.DemandesList(
    ds: List<JSONObject>,
    depuis: MutableState<JSONObject?>,
    portee: CoroutineScope,
    rafraichir: MutableIntState
) {
    ds.forEachIndexed { i: Int, r: JSONObject ->
        if (i > 0) SeparateurKP(16)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { depuis.value = r }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "${r.optString("restaurant")}${s(r, "ville")?.let { " · $it" } ?: ""}",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    listOfNotNull(
                        s(r, "nom"),
                        s(r, "email"),
                        s(r, "telephone"),
                        s(r, "caisse")
                    ).joinToString(" · "),
                    color = KP.gris,
                    fontSize = 13.sp
                )
            }
            // The button handles its own tap rather than the row's, and the request runs in portee
            // so composition never suspends.
            TextButton(
                onClick = {
                    portee.launch {
                        traiterDemande(r, rafraichir)
                    }
                },
            ) { Text("Traiter") }
        }
    }
}
