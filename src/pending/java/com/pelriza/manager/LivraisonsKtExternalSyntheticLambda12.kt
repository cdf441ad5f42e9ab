package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * f$5 to f$7 share the type MutableState<*>, so swapping any two still compiles; their order must
 * track the target's parameters.
 */
class LivraisonsKtExternalSyntheticLambda12(@JvmField val `f$0`: JSONObject, @JvmField val `f$1`: String, @JvmField val `f$2`: String, @JvmField val `f$3`: CoroutineScope, @JvmField val `f$4`: Function0<*>, @JvmField val `f$5`: MutableState<*>, @JvmField val `f$6`: MutableState<*>, @JvmField val `f$7`: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        return `tsLivraisons$lambda$84$lambda$83$lambda$73$lambda$69`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
