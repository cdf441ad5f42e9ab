/*
 * Turns a finished horizontal swipe into a period shift. The drag distance is reset when each
 * gesture starts, summed while it moves, and judged only on release. When a shift happens, the
 * selected date is cleared and the shift runs in the given scope.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Un glissement horizontal de plus de 180 px change de période
    suspend fun PointerInputScope.glisser(
        portee: CoroutineScope,
        mo: StatsModele,
        selection: MutableState<LocalDate?>,
        rid: String
    ) {
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onHorizontalDrag = { _, amount ->
                total += amount
            },
            onDragEnd = {
                if (total > 180f) {
                    selection.value = null
                    // Rightward drags add positive amounts. For example, +200 px moves back one
                    // period, while +150 px does nothing.
                    portee.launch { decalerVersArriere(mo, rid) }
                } else if (total < -180f && mo.suivantPossible) {
                    // Leftward swipes move forward only while suivantPossible is true; otherwise
                    // the gesture is ignored.
                    selection.value = null
                    portee.launch { decalerVersAvant(mo, rid) }
                }
            }
        )
    }
