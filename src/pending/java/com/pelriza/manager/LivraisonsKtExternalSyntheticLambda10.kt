package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LivraisonsKtExternalSyntheticLambda10(@JvmField val `f$0`: CoroutineScope, @JvmField val `f$1`: String, @JvmField val `f$2`: String, @JvmField val `f$3`: Function0<*>, @JvmField val `f$4`: Nav, @JvmField val `f$5`: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        // Each call forwards the same six fields in this order and returns the target's result as
        // Any?.
        return `tsLivraisons$lambda$63$lambda$62$lambda$52`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
