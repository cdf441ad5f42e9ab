package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds eight values fixed at construction and passes them, in field order, to a RupturesKt
 * function on every invoke. None of the fields is ever reassigned.
 */
class `RupturesKt$$ExternalSyntheticLambda1`(str: String?, coroutineScope: CoroutineScope?, str2: String?, z: Boolean, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?, mutableState4: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: String? = str
    @JvmField val `f$1`: CoroutineScope? = coroutineScope
    @JvmField val `f$2`: String? = str2
    @JvmField val `f$3`: Boolean = z
    @JvmField val `f$4`: MutableState<*>? = mutableState
    @JvmField val `f$5`: MutableState<*>? = mutableState2
    @JvmField val `f$6`: MutableState<*>? = mutableState3
    @JvmField val `f$7`: MutableState<*>? = mutableState4

    override fun invoke(): Any? {
        return RupturesKt.`$r8$lambda$Pz_i9DVKaeIAKE50MZCQcUdCJs4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`)
    }
}
