package com.pelriza.manager

import android.os.Build
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads the moving-average weight. */
private fun readFloat536(state: MutableFloatState): Float = state.floatValue
/** Boolean state of the period indices. */
private var MutableState<Boolean>.indiceBool: Boolean get() = this.value
    set(v) { this.value = v }

/** Reads the index blocks per period. */
private fun readBlocs542(state: MutableState<Map<Int, BlocIndice>>): Map<Int, BlocIndice> = state.value
/** Replaces the index blocks per period. */
private fun setBlocMap543(state: MutableState<Map<Int, BlocIndice>>, map: Map<Int, BlocIndice>) { state.value = map }

private fun Double.borne100(): Int = Math.round(coerceIn(0.0, 100.0)).toInt()

/** Score from 0 to 100, weighting the two partial scores with the stored weight when both exist. */
internal fun indicesScore(
    actuel: Double,
    prevAn: Double,
    poidsMS: MutableFloatState,
    moy: Double?,
    baseL: Double?
): Int? {
    // Each point the moving average exceeds the current value costs 15 points, e.g. moy 12, actuel
    // 10 gives 70; at or above the average gives 100.
    val scoreMoyMobile = moy?.let { ((100 - (maxOf(0.0, it - actuel) * 15))).borne100() }
    // Each point prevAn falls below baseL costs 10 points.
    val scoreBaseLendemain = baseL?.let { ((100 - (maxOf(0.0, it - prevAn) * 10))).borne100() }
    return when {
        // The stored weight goes to the base score and its complement to the moving-average score;
        // null only when both inputs are null.
        scoreMoyMobile != null && scoreBaseLendemain != null -> (scoreMoyMobile * (1.0 - readFloat536(poidsMS)) + scoreBaseLendemain * readFloat536(poidsMS).toDouble()).borne100()
        scoreMoyMobile != null -> scoreMoyMobile
        else -> scoreBaseLendemain
    }
}

private fun launchIndicesSelection553(scope: CoroutineScope, state: PagerState, it: String): Unit {
    scope.launch(block = indicesPeriodesCoroutine(state, it))
}

/** Stores the weight rounded to one decimal and persists it in the preferences. */
private fun setIndicesPoidsPrefs556(s: String, state: MutableFloatState, f: Float): Unit {
    // Rounds to one decimal, e.g. 0.34 becomes 0.3, so the persisted value matches the state.
    setFloat537(state, Math.round(f * 10) / 10.0f)
    Api.prefs.edit().putFloat("indicePoidsMS-$s", readFloat536(state)).apply()
}
/** Sets the moving-average weight. */
private fun setFloat537(state: MutableFloatState, f: Float) { state.floatValue = f }

/** Blurs the content when active, or makes it almost transparent where blur is unavailable. */
fun Modifier.flouCA(actif: Boolean): Modifier {
    if (!actif) return this
    // Blur needs API 31 or later.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.blur(10.dp) else this.alpha(0.08f)
}
