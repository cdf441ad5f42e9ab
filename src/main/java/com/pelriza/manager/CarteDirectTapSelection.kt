package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Sélectionne l'heure de la colonne touchée ; un nouveau tap sur la même heure la désélectionne. */
private suspend fun PointerInputScope.carteDirectTapSelection(
    ordre: List<Int>,
    heureChoisie: MutableState<Int?>,
) {
    detectTapGestures { offset ->
        val colPx = size.width.toFloat() / maxOf(1, ordre.size)
        // Equal-width columns: 600 px over 4 hours gives 150 px each, so x = 320 is index 2.
        val index = (offset.x / colPx).toInt()
        // getOrNull ignores taps past the last column or on an empty list.
        ordre.getOrNull(index)?.let { h ->
            heureChoisie.value = if (heureChoisie.value == h) null else h
        }
    }
}
