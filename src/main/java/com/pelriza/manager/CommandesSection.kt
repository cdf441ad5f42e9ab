/*
 * Wraps CommandesBloc as a column section: it passes the restaurant id and the JSON `c` through,
 * stores each value the block reports in `commandes`, and answers the block's refresh request by
 * calling `charger`.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class CommandesSection(
    private val restoId: String,
    private val c: JSONObject,
    private val portee: CoroutineScope,
    private val commandes: MutableState<JSONObject?>,
    private val liste: MutableState<JSONObject?>,
    private val message: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        // The trailing lambda only starts `charger` in `portee` and returns at once, so the
        // block's callback never waits for the load to finish.
        CommandesBloc(restoId, c, { commandes.value = it }) { portee.launch { charger(restoId, liste, message, commandes) } }
    }
}
