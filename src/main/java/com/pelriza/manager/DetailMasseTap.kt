/*
 * Turns a tap on the chart into a selected date. It maps the tap's x position to a day, then
 * selects the nearest known point or planned entry. Tapping the date that is already selected
 * clears the selection.
 */
package com.pelriza.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject

internal class DetailMasseTap(
    private val n: Int,
    private val d0: LocalDate,
    private val points: List<Pair<LocalDate, Double>>,
    private val prevus: List<Triple<LocalDate, Double, JSONObject>>,
    private val choix: MutableState<LocalDate?>,
) {
    suspend fun suivre(scope: PointerInputScope) =
        scope.detectTapGestures { off ->
            val ps = (scope.size.width - with(scope) { 40.dp.toPx() }) / n
            val j = off.x / ps
            // toLong truncates; for example, 100 px per day and a tap at x = 250 gives 2.5, which
            // is d0 plus 2 days.
            val jour = d0.plusDays(j.toLong())
            // On a tie, minByOrNull keeps the first date in the list; with no points and no
            // planned entries, the result is null.
            val cand = (points.map { it.first } + prevus.map { it.first }).minByOrNull { abs(java.time.temporal.ChronoUnit.DAYS.between(it, jour)) }
            choix.value = if (choix.value == cand) null else cand
        }
}
