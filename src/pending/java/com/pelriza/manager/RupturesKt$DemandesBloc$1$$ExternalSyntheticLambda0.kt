package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Six stored values, forwarded to a function of RupturesKt$DemandesBloc$1 rather than of
 * RupturesKt itself.
 */
class `RupturesKt$DemandesBloc$1$$ExternalSyntheticLambda0`(jSONObject: JSONObject?, str: String?, coroutineScope: CoroutineScope?, str2: String?, function0: Function0<*>?, mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: JSONObject? = jSONObject
    @JvmField val `f$1`: String? = str
    @JvmField val `f$2`: CoroutineScope? = coroutineScope
    @JvmField val `f$3`: String? = str2
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        // Arguments go in field order. The target decides what null values mean.
        return `RupturesKt$DemandesBloc$1`.`$r8$lambda$kBbKHytIhlmwnQwmstYaMWZjIb4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
