package com.pelriza.manager

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Skips non-object entries; a null array gives an empty list.
 */
fun JSONArray?.objets(): List<JSONObject> { if (this == null) return emptyList(); val out = mutableListOf<JSONObject>(); for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }; return out }
/**
 * One string per entry, so positions match the array.
 */
fun JSONArray?.textes(): List<String> { if (this == null) return emptyList(); val out = mutableListOf<String>(); for (i in 0 until length()) out.add(optString(i)); return out }
// utilitaires de lecture robuste
fun JSONObject.s(k: String): String? = if (!has(k) || isNull(k)) null else optString(k)
/**
 * Non-numeric values become null; decimals truncate toward zero, 2.9 gives 2.
 */
fun JSONObject.i(k: String): Int? = if (!has(k) || isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it.toInt() }
fun JSONObject.d(k: String): Double? = if (!has(k) || isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it }
/**
 * Null only when absent or JSON null.
 */
fun JSONObject.b(k: String): Boolean? = if (!has(k) || isNull(k)) null else optBoolean(k)
fun JSONObject.o(k: String): JSONObject? = optJSONObject(k)
fun JSONObject.a(k: String): JSONArray? = optJSONArray(k)
/**
 * A missing object yields an empty map.
 */
fun JSONObject.boolMap(k: String): Map<String, Boolean> { val o = optJSONObject(k) ?: return emptyMap(); val out = mutableMapOf<String, Boolean>(); o.keys().forEach { out[it] = o.optBoolean(it) }; return out }

@Composable
fun ChiffreAnime(texte: String, contenu: @Composable (String) -> Unit) {
    // New text slides in from below while the old one leaves upward, both fading.
    AnimatedContent(texte, transitionSpec = { (slideInVertically(initialOffsetY = { it / 3 }) + fadeIn()) togetherWith (slideOutVertically(targetOffsetY = { -it / 3 }) + fadeOut()) }, label = "chiffre") { contenu(it) }
}
