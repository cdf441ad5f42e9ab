package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stock line: a clickable row showing a label, a value (or "plus rien" when out of stock) and an edit icon.
@Composable private fun LigneStock(nom: String, detail: String?, rupture: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area is also tappable and shows the ripple.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Weight takes the leftover width, pushing the value and icon to the right edge.
        Text(nom, Modifier.weight(1f))
        // Out of stock wins over any detail, so the value is ignored then; a null detail shows a
        // dash instead of an empty gap.
        Text(if (rupture) "plus rien" else detail ?: "—", fontSize = 13.sp,
            color = if (rupture) Palette.rouge else KP.gris, fontWeight = if (rupture) FontWeight.Bold else FontWeight.Normal)
        Spacer(Modifier.width(8.dp))
        // A null description leaves the icon unread by screen readers.
        Icon(Icons.Filled.Edit, null, modifier = Modifier.size(16.dp), tint = Palette.bleu)
    }
}
