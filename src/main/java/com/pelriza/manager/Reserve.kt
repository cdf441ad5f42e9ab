package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

// Segmented control: one equal-width tab per (key, label) option, the chosen key highlighted.
@Composable
fun Segments(options: List<Pair<String, String>>, choisi: String, choisir: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KP.carte).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Options sharing a key all highlight together, and tapping the active tab still calls
        // choisir.
        options.forEach { (cle, label) ->
            val actif = cle == choisi
            // weight(1f) gives every tab an equal share, e.g. three tabs split the width left
            // after two 4dp gaps. clickable comes before padding so the padded area also takes the
            // tap.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                    .background(if (actif) KP.actifFond else KP.carte)
                    .clickable { choisir(cle) }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // One line keeps every tab the same height when a label runs long.
                Text(label, color = if (actif) KP.texte else KP.gris, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

// Adds a keyed list item holding a titled block around the given content.
fun LazyListScope.section(titre: String?, cle: String, contenu: @Composable ColumnScope.() -> Unit) {
    // Compose requires keys to be unique within the list, so a repeated cle throws; a stable key
    // also keeps the item's state when items move.
    item(key = cle) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { BlocKP(titre) { contenu() } }
    }
}
