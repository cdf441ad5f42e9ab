/*
 * Draws one page of a paged presentation, taking the icon, title, body text and accent colour from
 * the entry at index i. The content is laid out as a centred column. The accent colour tints the
 * icon and, at 14% opacity, fills the circle behind it.
 */
package com.pelriza.manager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * i must be in 0 until pages.size, otherwise pages[i] throws. The receiver means it can only be
 * called inside an AnimatedContentScope.
 */
@Composable
private fun AnimatedContentScope.PresentationPage(pages: List<Pair<Triple<ImageVector, String, String>, Color>>, i: Int) {
    val (feature, couleur) = pages[i]
    // The Triple order is icon, then title, then body text.
    val (icone, titre, texte) = feature
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center, modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(168.dp).clip(CircleShape).background(couleur.copy(alpha = 0.14f))) {
            // A null contentDescription makes accessibility services skip the icon, so the title
            // text carries the meaning.
            Icon(icone, contentDescription = null, tint = couleur, modifier = Modifier.size(72.dp))
        }
        Spacer(Modifier.height(26.dp))
        Text(titre, color = KP.texte, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(texte, color = KP.gris, fontSize = 17.sp, textAlign = TextAlign.Center)
        // Arrangement.Center centres the whole column, including this spacer. As a result, the
        // visible content sits about 40dp above the true vertical centre.
        Spacer(Modifier.height(80.dp))
    }
}
