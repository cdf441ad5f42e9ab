/*
 * Maps a tap to the nearest data point's date and toggles it in choisi. It splits the width inside
 * the 22dp and 12dp paddings into n day slots counted from debut.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private suspend fun detectContenuMsTaps(scope: PointerInputScope, n: Int, debut: LocalDate, points: List<Triple<LocalDate, Double, Boolean>>, choisi: MutableState<LocalDate?>) {
    scope.detectTapGestures { tap ->
        val padStart = with(scope) { 22.dp.toPx() }; val padEnd = with(scope) { 12.dp.toPx() }
        val largeur = scope.size.width - padStart - padEnd
        val step = largeur / n
        // With largeur 900px and n 30, a tap at x 95 falls in slot 3, which gives debut plus three
        // days.
        val indexTap = (tap.x / step).toLong()
        val dateTap = debut.plusDays(indexTap)
        // On a tie the earlier point in the list wins, and an empty list gives null.
        val pointProche = points.minByOrNull { Math.abs(ChronoUnit.DAYS.between(it.first, dateTap)) }
        val dateProche = pointProche?.first
        // Tapping the already selected date clears the selection
        choisi.value = if (choisi.value == dateProche) null else dateProche
    }
}
