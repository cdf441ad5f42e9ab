package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The MutableState fields are held by reference, so the same state objects go out on every call,
 * not values read at construction.
 */
class LivraisonsKtExternalSyntheticLambda11(@JvmField val `f$0`: CoroutineScope, @JvmField val `f$1`: String, @JvmField val `f$2`: JSONObject, @JvmField val `f$3`: Nav, @JvmField val `f$4`: MutableState<String?>, @JvmField val `f$5`: MutableState<String>, @JvmField val `f$6`: MutableState<String>) : () -> Any? {
    override fun invoke(): Any? {
        return `tsLivraisons$lambda$86$lambda$85$lambda$56`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
    }
}
