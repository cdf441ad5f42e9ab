package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Holds the captured values and forwards the call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: CoroutineScope,
    @JvmField val `f$3`: JSONObject,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
) : Function0<Any?> {

    /**
     * Takes no arguments, because all fifteen inputs were captured when this object was built.
     */
    override fun invoke(): Any? {
        // Order must match the target's parameters exactly. f$0 and f$3 are both JSONObject, and
        // most slots are MutableState, so a swap would still compile silently.
        return `$r8$lambda$PxVQNB3Bs2Jk8TZ28YChiJITPNE`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`)
    }
}
