package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Six fixed values, forwarded unchanged to a RupturesKt function on every invoke.
 */
class `RupturesKt$$ExternalSyntheticLambda22`(jSONObject: JSONObject?, jSONObject2: JSONObject?, coroutineScope: CoroutineScope?, str: String?, function0: Function0<*>?, mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: JSONObject? = jSONObject
    @JvmField val `f$1`: JSONObject? = jSONObject2
    @JvmField val `f$2`: CoroutineScope? = coroutineScope
    @JvmField val `f$3`: String? = str
    @JvmField val `f$4`: Function0<*>? = function0
    @JvmField val `f$5`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        // Nullable fields pass through as they are. No null check happens here.
        return RupturesKt.`$r8$lambda$j1TkTUfW_4fc3RwRshYQowkt2M8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
