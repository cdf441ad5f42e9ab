package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PertesViewLambda1(
    private val restoId: String,
    private val de: String,
    private val eState: MutableState<org.json.JSONObject?>,
    private val n: String,
    private val portee: CoroutineScope,
    private val messageState: MutableState<String>,
    private val dialogState: MutableState<String>,
    private val selectionState: MutableState<String>,
) : Function0<Unit> {
    /**
     * Forwards every captured value unchanged and in order, so the call fits where a no-argument
     * callback is expected.
     */
    override fun invoke() { return pertesViewLambda(restoId, de, eState, n, portee, messageState, dialogState, selectionState) }
}
