package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * One-argument callback that pairs seven stored values with the argument it receives on each call.
 */
class `RupturesKt$$ExternalSyntheticLambda17`(jSONObject: JSONObject?, coroutineScope: CoroutineScope?, str: String?, function0: Function0<*>?, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?) : Function1<Any?, Any?> {
    @JvmField val `f$0`: JSONObject? = jSONObject
    @JvmField val `f$1`: CoroutineScope? = coroutineScope
    @JvmField val `f$2`: String? = str
    @JvmField val `f$3`: Function0<*>? = function0
    @JvmField val `f$4`: MutableState<*>? = mutableState
    @JvmField val `f$5`: MutableState<*>? = mutableState2
    @JvmField val `f$6`: MutableState<*>? = mutableState3

    override fun invoke(obj: Any?): Any? {
        // The argument is cast to String?. Null passes through, but any other type throws
        // ClassCastException.
        return RupturesKt.`$r8$lambda$sp5YQhO4P2csj1YtvzcK6OxxKBk`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, obj as String?)
    }
}
