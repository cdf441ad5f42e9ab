/*
 * Draws a message block inside a column: the msg text, a row holding a copy button and a photos
 * button, then a grey hint line. Both buttons only write to MutableState flags supplied by the
 * caller, which reacts to them. The copie flag also changes the copy button's own label.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LivraisonDetailMessageSection(
    private val msg: String,
    private val ctx: Context,
    private val copie: MutableState<Boolean>,
    private val choixPhotos: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(section: ColumnScope) {
        Text(msg, fontSize = 14.sp, modifier = Modifier.padding(16.dp))

        Row(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each button has weight 1f in the Row, so the two share equally the width left after
            // the 10 dp gap.
            BoutonKP(
                if (copie.value) "Copié" else "Copier",
                modifier = Modifier.weight(1f)
            ) {
                copier(ctx, msg)
                // This is set after copier runs, so the label reads "Copié" until the caller
                // resets copie.
                copie.value = true
            }
            BoutonKP("Photos", KP.gris, modifier = Modifier.weight(1f)) {
                choixPhotos.value = true
            }
        }
        Text(
            "« Photos » : coche les photos voulues, puis partage-les. Tu peux " +
                "corriger chaque ligne ci-dessous, même après la validation.",
            fontSize = 12.sp, color = KP.gris,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp)
        )
    }
}
