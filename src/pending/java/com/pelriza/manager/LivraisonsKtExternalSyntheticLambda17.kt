package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class LivraisonsKtExternalSyntheticLambda17(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: CoroutineScope,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : () -> Any? {

    override fun invoke(): Any? {
        // Takes no argument and passes the eight fields unchanged and in order, so the target's
        // parameter list must keep this same order.
        return `tsLivraisons$lambda$63$lambda$62$lambda$61$lambda$59`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
