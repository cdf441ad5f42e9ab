package com.pelriza.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal fun readJson(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readJsonListA(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

internal fun readJsonListB(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

internal fun readDoubleA(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleB(state: MutableDoubleState): Double = state.doubleValue

private fun readStringA(state: MutableState<String>): String = state.value

internal fun readStringB(state: MutableState<String>): String = state.value

internal fun readStringList(state: MutableState<List<String>>): List<String> = state.value

internal fun readDoubleC(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleD(state: MutableDoubleState): Double = state.doubleValue

internal fun readDoubleE(state: MutableDoubleState): Double = state.doubleValue

private fun readIntValue(state: MutableIntState): Int = state.intValue

internal fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Au retour sur l'écran, si la dernière mise à jour date de plus de 15 s, on signale et on relance
private fun attenteEffect(
    owner: LifecycleOwner,
    resumedAt: MutableDoubleState,
    showWarning: MutableState<Boolean>,
    retryCount: MutableIntState,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME && readDoubleD(resumedAt) > 0.0 &&
            System.currentTimeMillis() - readDoubleD(resumedAt) > 15_000) {
            setBooleanState(showWarning, true)
            setIntValue(retryCount, readIntValue(retryCount) + 1)
        }
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed on dispose so it does not outlive the composition.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

internal fun couleurPour(epochLabelsMs: MutableDoubleState, epochValuesMs: MutableDoubleState, minutesEcoulees: Double): Color =
    Palette.attente(minutesEcoulees, readDoubleA(epochLabelsMs), readDoubleB(epochValuesMs))

// Lissage pondéré centré (fenêtre ±2 pas de 30 s) par segment continu (coupé en cas de trou > 1,5 min)
internal fun lisser(pts: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    if (pts.isEmpty()) return emptyList()
    val intervalleMs = 30_000.0
    // Découpage en segments aux trous de plus de 90 s
    val segments = mutableListOf(mutableListOf(pts[0]))
    for (k in 1 until pts.size) {
        if (pts[k].first - pts[k - 1].first > 3 * intervalleMs) segments.add(mutableListOf()) // nouveau segment → pas de lissage à travers le trou
        segments.last().add(pts[k])
    }
    val out = ArrayList<Pair<Double, Double>>()
    for (seg in segments) {
        if (seg.isEmpty()) continue
        // Steps are aligned to 30 s boundaries. For example, a first point at 95 000 ms starts the
        // grid at 90 000 ms.
        val debut = floor(seg[0].first / intervalleMs) * intervalleMs
        val buckets = ((seg.last().first - debut) / intervalleMs).toInt()
        val q = Array<Double?>(buckets + 1) { null }
        for ((t, v) in seg) {
            // The index is capped at the last bucket so that rounding on the final point cannot
            // run past the array.
            val i = min(buckets, ((t - debut) / intervalleMs).toInt())
            // Chaque pas garde la valeur maximale qu'il contient
            q[i] = max(q[i] ?: v, v)
        }
        // Empty steps carry the previous step's value forward. Bucket 0 always holds the first
        // point, so the 0.0 fallback is not reached.
        for (i in q.indices) if (q[i] == null) q[i] = if (i > 0) q[i - 1] else 0.0
        for (i in q.indices) {
            var num = 0.0; var den = 0.0
            for (o in -2..2) {
                val j = i + o
                // Weights are 1, 2, 3, 2, 1. Near segment edges only in-range neighbours count,
                // and den renormalises over them.
                if (j in q.indices) { val w = 3 - kotlin.math.abs(o); num += q[j]!! * w; den += w }
            }
            // Le lissage ne descend jamais sous la valeur du pas
            out.add((debut + i * intervalleMs) to max(num / den, q[i]!!))
        }
    }
    return out
}

// Un pic = maximum local d'au moins 2. On garde les plus hauts d'abord ;
// pics distants de moins de 15 min = un seul ; au plus 3 pics.
internal fun pics(pts: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    // The first and last points lack a neighbour and can never be peaks.
    if (pts.size <= 2) return emptyList()
    val candidats = (1 until pts.size - 1).filter { i ->
        pts[i].second >= 2.0 && pts[i].second >= pts[i - 1].second && pts[i].second > pts[i + 1].second
    }.map { pts[it] }.sortedByDescending { it.second }
    val gardes = ArrayList<Pair<Double, Double>>()
    for ((t, v) in candidats) {
        // Candidates are sorted highest first, so within 900 000 ms the taller peak wins.
        if (gardes.none { kotlin.math.abs(it.first - t) < 15 * 60_000 }) gardes.add(t to v)
        if (gardes.size == 3) break
    }
    return gardes
}
