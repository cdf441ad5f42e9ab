package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class LivraisonsKtExternalSyntheticLambda25(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: CoroutineScope,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : (String) -> Any? {

    override fun invoke(obj: String): Any? {
        // f$1, f$2 and the invoke argument are all String, so a swap among them compiles; only
        // position keeps them apart.
        return `tsLivraisons$lambda$84$lambda$83$lambda$80$lambda$78`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, obj)
    }
}
