package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds three strings, a scope and three states. f$0, f$1 and f$3 are all String?, so swapping
 * them compiles but changes the call.
 */
class `RupturesKt$$ExternalSyntheticLambda27`(str: String?, str2: String?, coroutineScope: CoroutineScope?, str3: String?, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?) : Function0<Any?> {
    @JvmField val `f$0`: String? = str
    @JvmField val `f$1`: String? = str2
    @JvmField val `f$2`: CoroutineScope? = coroutineScope
    @JvmField val `f$3`: String? = str3
    @JvmField val `f$4`: MutableState<*>? = mutableState
    @JvmField val `f$5`: MutableState<*>? = mutableState2
    @JvmField val `f$6`: MutableState<*>? = mutableState3

    override fun invoke(): Any? {
        return RupturesKt.`$r8$lambda$EsDGn7VZi0CpAkgIZNPtXG1YW9E`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
    }
}
