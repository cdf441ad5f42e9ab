package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the captured states, scope and both strings to `ManagerScreen$lambda$10` unchanged, in
 * constructor order.
 */
class ManagerLambda10(private val state: MutableState<*>, private val state1: MutableState<*>, private val scope: CoroutineScope, private val s: String, private val s1: String, private val state2: MutableState<*>) :
  Function0<Unit> {
  override fun invoke() = `ManagerScreen$lambda$10`(state, state1, scope, s, s1, state2)
}
