/*
 * Draws the prompt for a photo of finished work, with buttons to take one, skip it, or cancel.
 * photoObligatoire sets both the title wording and whether skipping is offered. photoApres holds a
 * pending callback that the skip and cancel buttons both reset to null.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MenagePhotoSheet(
    private val prendreT: (Boolean) -> Unit,
    private val f: (ByteArray?) -> Unit,
    private val photoObligatoire: MutableState<Boolean>,
    private val photoApres: MutableState<((ByteArray?) -> Unit)?>
) {
    @Composable
    fun Content() {
            Column(
                Modifier.clip(RoundedCornerShape(26.dp)).background(Color(0xFF1C1E22)).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    if (photoObligatoire.value) "Prends une photo du travail fait" else "Une photo du travail fait ?",
                    color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center
                )
                // Taking a photo calls prendreT with false and leaves photoApres set, unlike the
                // other two buttons.
                GrosBouton("Prendre une photo", Palette.bleu) { prendreT(false) }
                // When a photo is required, the skip button is not drawn, so the only choices are
                // taking one or cancelling.
                if (!photoObligatoire.value) {
                    // Skipping clears the pending callback first, then reports the missing photo
                    // by passing null to f.
                    GrosBouton("Sans photo", Palette.vert) { photoApres.value = null; f(null) }
                }
                // Cancel also clears the callback but never calls f, so no result is reported.
                GrosBouton("Annuler", Color(0xFF272B30)) { photoApres.value = null }
            }
    }
}
