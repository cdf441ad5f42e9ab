package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class LivraisonsKtExternalSyntheticLambda20(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: CoroutineScope,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>
) : (String) -> Any? {

    override fun invoke(obj: String): Any? {
        // The String given to invoke is appended after the nine captured values, so it lines up
        // with the target's last parameter, not its first.
        return `tsLivraisons$lambda$63$lambda$62$lambda$61$lambda$60`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, obj)
    }
}
