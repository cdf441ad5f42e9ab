/*
 * Renders an error message as one text row in a lazy list, drawn in the palette's orange at 13 sp
 * with padding.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Message d'erreur affiché en orange
object LivraisonDetailErrorItem {
    /**
     * As an extension on LazyItemScope, it can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content(text: String) {
        Text(text, color = Palette.orange, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
    }
}
