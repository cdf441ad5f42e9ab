/*
 * Draws one selectable thumbnail for entry i: a cropped image loaded asynchronously from photoMini
 * using the delivery id read from l, a check badge in the top-right corner, and the entry's name
 * below. Tapping anywhere in the column adds or removes the entry's key in the shared choisis set,
 * so this item and every other reader of that state recompose.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

// Une vignette-bascule : zone photo (rognée) + nom dessous.
@Composable
internal fun ChoixPhotosItem(
    i: Int,
    elements: List<Triple<String, String, Boolean>>,
    choisis: MutableState<Set<String>>,
    restoId: String,
    l: JSONObject,
) {
    // Each triple holds the key, the display name and a flag that only changes the name's colour;
    // i must be a valid index or this throws.
    val (cle, nom, manque) = elements[i]
    // Selection is read from the shared set on each recomposition, not kept locally.
    val coche = cle in choisis.value
    // A new set is built instead of mutating the old one, so the assignment triggers
    // recomposition: {a} with key b becomes {a, b}, and a second tap gives {a}.
    Column(
        Modifier.clickable { choisis.value = if (coche) choisis.value - cle else choisis.value + cle },
    ) {
        Box(
            Modifier.fillMaxWidth().height(110.dp)
                .clip(RoundedCornerShape(10.dp)).background(KP.actifFond),
        ) {
            AsyncImage(
                model = photoMini(restoId, l.optString("id"), cle),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The badge inverts with selection: a blue check on a white circle when chosen, a
            // white outline on translucent black otherwise.
            Icon(
                if (coche) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                null,
                Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp)
                    .background(
                        if (coche) Color.White else Color.Black.copy(alpha = 0.3f),
                        CircleShape,
                    ),
                tint = if (coche) Palette.bleu else Color.White,
            )
        }
        // The orange name marks entries whose third flag is set.
        Text(nom, color = if (manque) Palette.orange else KP.gris, fontSize = 11.sp, maxLines = 2)
    }
}
