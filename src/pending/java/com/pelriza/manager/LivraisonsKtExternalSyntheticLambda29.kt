package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class LivraisonsKtExternalSyntheticLambda29(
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
        // The result is passed through untouched as Any?, so a caller that needs a specific type
        // must cast it.
        return `tsLivraisons$lambda$86$lambda$85$lambda$83$lambda$77`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
