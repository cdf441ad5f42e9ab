package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * No-argument callback carrying two JSON objects, a scope, a string, a callback and three states,
 * all fixed when built.
 */
class `RupturesKt$$ExternalSyntheticLambda18`(jSONObject: JSONObject?, jSONObject2: JSONObject?, coroutineScope: CoroutineScope?, str: String?, function0: Function0<*>?, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: JSONObject? = jSONObject
    @JvmField val `f$1`: JSONObject? = jSONObject2
    @JvmField val `f$2`: CoroutineScope? = coroutineScope
    @JvmField val `f$3`: String? = str
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: MutableState<*>? = mutableState
    @JvmField val `f$6`: MutableState<*>? = mutableState2
    @JvmField val `f$7`: MutableState<*>? = mutableState3

    override fun invoke(): Any? {
        // Field order here must match the target's parameter order. f$0 and f$1 share a type, so
        // swapping them would still compile.
        return RupturesKt.`$r8$lambda$elRskW4enx_N7_d1G4aSGFOwe4M`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
