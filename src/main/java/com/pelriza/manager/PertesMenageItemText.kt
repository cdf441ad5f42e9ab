package com.pelriza.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Contenu d'un item de liste : le texte en vert, avec une marge.
internal class PertesMenageItemText(
    private val text: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Text wraps over as many lines as it needs; only the fixed 20 dp side and 6 dp vertical
        // padding and the green colour are applied.
        Text(text = text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = Palette.vert)
    }
}
