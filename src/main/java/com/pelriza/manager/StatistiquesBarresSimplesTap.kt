package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

// Maps a tap to the index of the bar under it and reports it.
internal suspend fun PointerInputScope.barresSimplesTap(
    barres: List<Triple<String, Double, Color>>,
    onToucherIndex: (Int) -> Unit,
) {
    detectTapGestures { offset ->
        val largeur = size.width.toFloat()
        // Each bar gets an equal slice of the width. For example, width 600 with 3 bars gives 200
        // each, so x = 450 maps to index 2. max(1, …) prevents division by zero.
        val idx = (offset.x / (largeur / max(1, barres.size))).toInt()
        // A tap at the right edge yields an index equal to size and is dropped. An empty list
        // never reports a tap.
        if (idx >= 0 && idx < barres.size) onToucherIndex(idx)
    }
}
