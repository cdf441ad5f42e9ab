package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LivraisonsKtExternalSyntheticLambda41(@JvmField val `f$0`: String, @JvmField val `f$1`: String, @JvmField val `f$2`: CoroutineScope, @JvmField val `f$3`: Function0<*>, @JvmField val `f$4`: MutableState<*>, @JvmField val `f$5`: MutableState<*>, @JvmField val `f$6`: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        // f$0 and f$1 are both String, so swapping them compiles; their order must match
        // tsDeadReqRow$lambda$101$lambda$100.
        return `tsDeadReqRow$lambda$101$lambda$100`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
    }
}
