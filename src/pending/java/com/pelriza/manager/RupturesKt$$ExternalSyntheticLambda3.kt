package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Another callback with the eight-value shape. It differs from its siblings only in the RupturesKt
 * function it calls.
 */
class `RupturesKt$$ExternalSyntheticLambda3`(str: String?, coroutineScope: CoroutineScope?, str2: String?, z: Boolean, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?, mutableState4: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: String? = str
    @JvmField val `f$1`: CoroutineScope? = coroutineScope
    @JvmField val `f$2`: String? = str2
    @JvmField val `f$3`: Boolean = z
    @JvmField val `f$4`: MutableState<*>? = mutableState
    @JvmField val `f$5`: MutableState<*>? = mutableState2
    @JvmField val `f$6`: MutableState<*>? = mutableState3
    @JvmField val `f$7`: MutableState<*>? = mutableState4

    override fun invoke(): Any? {
        // f$3 is stored by value, so later changes to its source are not seen here.
        return RupturesKt.`$r8$lambda$cskc1LZC5pLixr_rzwl9mM_y1sU`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
