/*
 * Renders the header of a delivery note held as a JSONObject: an optional thumbnail, a title, a
 * metadata line and a verified-lines counter. Tapping the thumbnail writes the photoLivraison URL
 * into grand, which the caller owns and observes.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
internal fun ColumnScope.LivraisonDetailHeader(
    lv: JSONObject,
    restoId: String,
    id: String,
    grand: MutableState<String?>,
    lignes: List<JSONObject>
) {
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // No thumbnail when s returns null for photo_bl; the same key builds both the mini image
        // model and the URL stored on tap.
        s(lv, "photo_bl")?.let { cle ->
            AsyncImage(
                model = photoMini(restoId, id, cle),
                contentDescription = null,
                modifier = Modifier.size(64.dp, 84.dp).clip(RoundedCornerShape(8.dp)).background(KP.actifFond).clickable { grand.value = photoLivraison(restoId, id, cle) },
                contentScale = ContentScale.Crop
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(s(lv, "fournisseur") ?: "Bon de livraison", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops absent fields, so no stray separators: with only numero and
            // cree_par present this shows "N · P".
            Text(listOfNotNull(s(lv, "numero"), s(lv, "date_bl"), s(lv, "cree_par")).joinToString(" · "), color = KP.gris, fontSize = 12.sp)
            // Hidden for an empty list, so "0 / 0" never appears; a line whose etat is null still
            // counts as verified.
            if (lignes.isNotEmpty()) {
                // Lines still to check or struck out don't count as verified
                val verifies = lignes.count { s(it, "etat").let { e -> e != "a_faire" && e != "barree" } }
                // Colour follows the restantes field, not the computed count: green when it is
                // missing or 0, orange otherwise, so "3 / 5" can still be green.
                Text("$verifies / ${lignes.size} références vérifiées", color = if ((i(lv, "restantes") ?: 0) == 0) Palette.vert else Palette.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
