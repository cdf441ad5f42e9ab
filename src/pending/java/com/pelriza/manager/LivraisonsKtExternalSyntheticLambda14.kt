package com.pelriza.manager

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Carries thirty-two values into tsLivraisons$lambda$84$lambda$83. Most are MutableState<*>, so
 * only position keeps them apart: reordering two fields or arguments still compiles and passes the
 * wrong state.
 */
class LivraisonsKtExternalSyntheticLambda14(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: ClipboardManager,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: Context,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: CoroutineScope,
    @JvmField val `f$19`: Function0<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: Map<*, *>,
    @JvmField val `f$22`: MutableState<*>,
    @JvmField val `f$23`: MutableState<*>,
    @JvmField val `f$24`: MutableState<*>,
    @JvmField val `f$25`: Function1<*, *>,
    @JvmField val `f$26`: MutableState<*>,
    @JvmField val `f$27`: MutableState<*>,
    @JvmField val `f$28`: MutableState<*>,
    @JvmField val `f$29`: MutableState<*>,
    @JvmField val `f$30`: MutableState<*>,
    @JvmField val `f$31`: MutableState<*>
) : (LazyListScope) -> Any? {

    /**
     * The LazyListScope argument always goes last, after f$0 through f$31, and every call reuses
     * the same captured objects.
     */
    override fun invoke(obj: LazyListScope): Any? {
        return `tsLivraisons$lambda$84$lambda$83`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, obj)
    }
}
