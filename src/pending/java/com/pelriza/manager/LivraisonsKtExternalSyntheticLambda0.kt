package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds thirteen values fixed at construction and hands them, in declaration order, to
 * tsLivraisons$lambda$55$lambda$54, followed by the LazyListScope passed to invoke.
 */
class LivraisonsKtExternalSyntheticLambda0(@JvmField val `f$0`: List<*>, @JvmField val `f$1`: List<*>, @JvmField val `f$2`: List<*>, @JvmField val `f$3`: MutableState<String?>, @JvmField val `f$4`: MutableState<String?>, @JvmField val `f$5`: MutableState<String?>, @JvmField val `f$6`: MutableState<String?>, @JvmField val `f$7`: MutableState<String?>, @JvmField val `f$8`: MutableState<String?>, @JvmField val `f$9`: String, @JvmField val `f$10`: CoroutineScope, @JvmField val `f$11`: MutableState<String?>, @JvmField val `f$12`: Nav) : (LazyListScope) -> Any? {
    override fun invoke(p0: LazyListScope): Any? {
        return `tsLivraisons$lambda$55$lambda$54`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, p0)
    }
}
