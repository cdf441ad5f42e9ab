/*
 * Turns a horizontal swipe into a one-step move of the displayed period. The drag distance is
 * summed over the gesture. On release, a swipe wider than 50 dp calls detailMasseAller with +1 or
 * -1.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.abs

internal class DetailMasseGlisser(
    private val decalage: Int,
    private val rid: String?,
    private val maxFutur: Int,
    private val choix: MutableState<LocalDate?>,
    private val choixSemaine: MutableState<Int?>,
) {
    suspend fun suivre(scope: PointerInputScope) {
        // The offset used is the one this instance was built with, not a later value.
        val decalageAuDebut = decalage
        // Glisser vers la gauche → écart supérieur ; vers la droite → inférieur.
        var dx = 0f
        // dx is reset at each drag start, so every gesture is measured on its own; below 50 dp,
        // nothing happens.
        scope.detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onHorizontalDrag = { _, a -> dx += a },
            onDragEnd = {
                if (abs(dx) > with(scope) { 50.dp.toPx() }) {
                    detailMasseAller(decalageAuDebut, rid, maxFutur, choix, choixSemaine, if (dx < 0) +1 else -1)
                }
            },
        )
    }
}
