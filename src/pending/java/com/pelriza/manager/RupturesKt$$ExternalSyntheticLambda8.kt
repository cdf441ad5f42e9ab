package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback taking a LazyListScope. It stores two lists, a scope, a string, a callback and seven
 * states.
 */
class `RupturesKt$$ExternalSyntheticLambda8`(list: List<*>?, mutableState: MutableState<*>?, list2: List<*>?, coroutineScope: CoroutineScope?, str: String?, function0: Function0<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?, mutableState4: MutableState<*>?, mutableState5: MutableState<*>?, mutableState6: MutableState<*>?, mutableState7: MutableState<*>?) : Function1<Any?, Any?> {
    @JvmField val `f$0`: List<*>? = list
    @JvmField val `f$1`: MutableState<*>? = mutableState
    @JvmField val `f$2`: List<*>? = list2
    @JvmField val `f$3`: CoroutineScope? = coroutineScope
    @JvmField val `f$4`: String? = str
    @JvmField val `f$5`: Function0<*>? = function0
    @JvmField val `f$6`: MutableState<*>? = mutableState2
    @JvmField val `f$7`: MutableState<*>? = mutableState3
    @JvmField val `f$8`: MutableState<*>? = mutableState4
    @JvmField val `f$9`: MutableState<*>? = mutableState5
    @JvmField val `f$10`: MutableState<*>? = mutableState6
    @JvmField val `f$11`: MutableState<*>? = mutableState7

    override fun invoke(obj: Any?): Any? {
        // The twelve stored values are forwarded in order, with the scope last. A non-null
        // argument of another type fails the cast with ClassCastException before the target runs.
        return RupturesKt.`$r8$lambda$zBwygekUjU3tXUMM5xHNRVMy1rg`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, obj as LazyListScope?)
    }
}
