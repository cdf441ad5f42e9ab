/*
 * Lists the in-progress deliveries in `enCours` as summary rows. Tapping a row calls `ouvrir` with
 * that row's `id` and the shared navigation, coroutine scope and state holders.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ListeEnCoursSection(
    private val enCours: List<JSONObject>,
    private val nav: Nav,
    private val restoId: String,
    private val portee: CoroutineScope,
    private val liste: MutableState<JSONObject?>,
    private val message: MutableState<String?>,
    private val commandes: MutableState<JSONObject?>
) {
    @Composable
    fun ColumnScope.Content() {
        enCours.forEachIndexed { i, l ->
            if (i > 0) SeparateurKP()
            // `optString` reads the id without throwing when the key is absent.
            LigneLivraisonResume(l) { ouvrir(nav, restoId, portee, liste, message, commandes, l.optString("id")) }
        }
    }
}
