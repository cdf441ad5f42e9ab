/*
 * Renders each JSONObject in lg as a 100dp-wide tile inside the caller's FlowRow, which wraps
 * tiles onto new lines. A tile shows a cropped thumbnail from photoMini, or a status label when
 * there is no "photo". Below it come an extra-photo count and the quantity with the designation.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LivraisonsEcranFinItems(
    lg: List<JSONObject>,
    voir: (String) -> Unit,
    restoId: String,
    id: String,
) {
    // An empty lg draws nothing.
    lg.forEach { li ->
        Column(
            Modifier.width(100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val photo = li.s("photo")
            Box(
                Modifier.size(100.dp).clip(RoundedCornerShape(10.dp)).background(KP.actifFond).clickable(enabled = photo != null) {
                    if (photo != null) voir(photoLivraison(restoId, id, photo))
                },
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) {
                    AsyncImage(
                        photoMini(restoId, id, photo),
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Only an "etat" of exactly "pas_recu" gives the red "Pas reçu"; any other or
                    // missing value shows grey "Sans photo".
                    Text(
                        if (li.s("etat") == "pas_recu") "Pas reçu" else "Sans photo",
                        color = if (li.s("etat") == "pas_recu") Palette.rouge else KP.gris,
                        fontSize = 12.sp,
                    )
                }
            }
            val nb = li.a("photos").objets().size
            // Shown only when the "photos" array has entries, e.g. three give "+3 photo(s)".
            if (nb > 0) Text("+$nb photo(s)", color = Palette.bleu, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // "qte_lue" wins; "qte_bl" is used only when the first is null, and qteTexte gets null
            // if both are.
            val q = li.d("qte_lue") ?: li.d("qte_bl")
            Text("×${qteTexte(q)} ${li.optString("designation")}", fontSize = 11.sp, maxLines = 2)
        }
    }
}
