/*
 * Sets choisi to the date of the data point nearest a tap. It uses n day slots across the width
 * inside the 28dp and 12dp paddings, counted from debut.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal suspend fun detectDetailIndicateurTaps(
    scope: PointerInputScope, n: Int, debut: LocalDate,
    points: List<Pair<LocalDate, Double>>, choisi: MutableState<LocalDate?>
) {
    scope.detectTapGestures { tap ->
        val padStart = with(scope) { 28.dp.toPx() }; val padEnd = with(scope) { 12.dp.toPx() }
        val largeur = scope.size.width - padStart - padEnd
        val step = largeur / n
        val indexTap = (tap.x / step).toLong()
        val dateTap = debut.plusDays(indexTap)
        // Tapping the same spot again selects the same date instead of clearing it, and an empty
        // points list sets null.
        choisi.value = points
            .minByOrNull { Math.abs(ChronoUnit.DAYS.between(it.first, dateTap)) }
            ?.first
    }
}
