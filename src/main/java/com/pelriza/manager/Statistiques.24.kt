package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Performance index block for a period: a title row with an optional details toggle,
// period segments, a pager and, when details are shown, a slider for the weight.
@Composable
internal fun IndicesPeriodes(cle: String, margeC: Double, objectif: Double, showDetails: Boolean) {
    // Poids de la masse salariale face à l'attente, persisté par clé
    var indice by remember(cle) { mutableFloatStateOf(Api.prefs.getFloat("indicePoidsMS-" + cle, 0.5f)) }
    var showSettings by remember { mutableStateOf(false) }
    // Keyed on cle, so a new key starts from an empty map until chargerDonnees fills it.
    val data = remember(cle) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Two pages, matching the two segments below: page 0 is this week, page 1 this month.
    val pager = rememberPagerState(initialPage = 0) { 2 }
    val scope = rememberCoroutineScope()

    // Restarts when cle changes, cancelling any load still running for the previous key.
    LaunchedEffect(cle) { chargerDonnees(cle, data) }

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Indice de performance", color = KP.gris, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                 modifier = Modifier.weight(1f))
            if (showDetails) {
                TextButton(onClick = { showSettings = !showSettings }) { DetailsButtonContent(showSettings) }
            }
        }
        // Segment ids are page indices as strings, so the selection follows the pager and the id
        // parses back to a page.
        Segments(listOf("0" to "Cette semaine", "1" to "Ce mois"), pager.currentPage.toString()) {
            scope.launch { pager.animateScrollToPage(it.toInt()) }
        }
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { page ->
            IndicesPeriodesPage(data, margeC, objectif, indice, page)
        }
        if (showSettings) {
            Row(verticalAlignment = Alignment.Top) {
                // Both shares come from one weight, e.g. indice 0.3 gives Attente 70 % and Masse
                // salariale 30 %.
                Text("Attente ${Math.round((1 - indice) * 100)} %", fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("Masse salariale ${Math.round(indice * 100)} %", fontSize = 13.sp)
            }
            // The default range 0..1 keeps indice a valid weight, and every drag step saves it
            // under the same key it was read from.
            Slider(value = indice, onValueChange = {
                indice = it
                Api.prefs.edit().putFloat("indicePoidsMS-" + cle, it).apply()
            })
        }
    }
}
