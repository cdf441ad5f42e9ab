package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The Map f$11 and the LazyListState f$12 have distinct types, so misplacing them fails to
 * compile, but the seven MutableState fields can be reordered without any error.
 */
class LivraisonsKtExternalSyntheticLambda26(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: CoroutineScope,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: Map<*, *>,
    @JvmField val `f$12`: LazyListState,
    @JvmField val `f$13`: MutableState<*>
) : () -> Any? {

    override fun invoke(): Any? {
        return `tsLivraisons$lambda$63$lambda$62$lambda$61$lambda$53`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`)
    }
}
