package com.pelriza.manager

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.Pair
import kotlin.Triple

/** Balayage horizontal entre les pages de la présentation. */
class PresentationPageDrag(
    private val pages: List<Pair<Triple<ImageVector, String, String>, Color>>,
    private val pageState: MutableState<Int>
) {

    /** Cumule le déplacement et change de page au relâchement au-delà de 80 px. */
    suspend fun PointerInputScope.dragPages() {
        // drag sums the signed horizontal movement of one gesture and resets when the finger
        // lifts. For example, -120 px moves from page 1 to page 2, unless page 1 is the last page.
        // +50 px is under the threshold and keeps the page.
        var drag = 0f
        detectHorizontalDragGestures(
            onDragEnd = {
                if (drag < -80f && pageState.value < pages.size - 1) pageState.value = pageState.value + 1
                else if (drag > 80f && pageState.value > 0) pageState.value = pageState.value - 1
                drag = 0f
            },
            onHorizontalDrag = { _, amount -> drag += amount }
        )
    }
}
