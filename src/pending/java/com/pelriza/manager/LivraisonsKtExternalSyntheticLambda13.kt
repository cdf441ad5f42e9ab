package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The three String fields and the three MutableState fields each share one type, so a swap within
 * either group compiles but passes mismatched values.
 */
class LivraisonsKtExternalSyntheticLambda13(@JvmField val `f$0`: JSONObject, @JvmField val `f$1`: String, @JvmField val `f$2`: String, @JvmField val `f$3`: String, @JvmField val `f$4`: CoroutineScope, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: MutableState<*>, @JvmField val `f$7`: MutableState<*>, @JvmField val `f$8`: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        return `tsLivraisons$lambda$84$lambda$83$lambda$76$lambda$74`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`)
    }
}
