/*
 * Steps through past weeks and summarises the loaded one. semaineHisto holds a week offset, 0 for
 * the current week and -1 for the previous one; each arrow shifts it, empties mois and launches a
 * reload in portee with message. Header and summary are recomputed from both states on each
 * recomposition.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ColumnScope.MenageSectionHisto(portee: CoroutineScope, url: String, semaineHisto: MutableState<Int>, mois: MutableState<List<JSONObject>>, message: MutableState<String?>) {
    // Navigation dans l'historique, semaine par semaine
    Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clearing mois first hides the summary until the reload fills it.
        IconButton(onClick = { semaineHisto.value--; mois.value = emptyList(); portee.launch { menageRechargerMois(semaineHisto, url, mois, message) } }) { Icon(Icons.Default.ChevronLeft, null, tint = KP.texte) }
        val lundiH = lundiHisto(semaineHisto)
        val fmt = SimpleDateFormat("d MMM", Locale.FRANCE)
        val off = semaineHisto.value
        // Only offsets -1 and 0 get a prefix; older weeks show just the date range.
        val quand = when (off) { -1 -> "Semaine dernière · "; 0 -> "Cette semaine · "; else -> "" }
        // The range runs from the week's Monday to six days later; if dateDe returns null the
        // current date is shown instead.
        Text(quand + fmt.format(dateDe(lundiH) ?: Date()) + " – " + fmt.format(dateDe(ajouterJours(lundiH, 6)) ?: Date()),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // The forward arrow is enabled only for negative offsets, so the offset cannot pass 0.
        val futur = semaineHisto.value < 0
        IconButton(onClick = { semaineHisto.value++; mois.value = emptyList(); portee.launch { menageRechargerMoisBis(semaineHisto, url, mois, message) } }, enabled = futur) { Icon(Icons.Default.ChevronRight, null, tint = KP.texte) }
    }

    // Résumé de la semaine historique : combien faites sur combien
    run {
        val faites = mois.value.count { fait(it) }
        if (mois.value.isNotEmpty()) {
            // With 3 of 4 done this is 75.0, rounded to 75; the isNotEmpty check keeps the size
            // from being 0.
            val pct = Math.round(faites * 100.0 / mois.value.size)
            Text("$faites faites sur ${mois.value.size} · $pct %",
                color = KP.gris, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 12.dp))
        }
    }
}
