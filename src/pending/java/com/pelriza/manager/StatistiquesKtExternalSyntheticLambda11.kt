package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Holds the captured values and forwards the call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda11`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: JSONObject,
    @JvmField val `f$2`: Function1<*, *>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
) : Function0<Any?> {

    /**
     * Takes no arguments, because every input was captured at construction and the fields are
     * never reassigned.
     */
    override fun invoke(): Any? {
        // Fields pass positionally, f$0 through f$13. The eleven MutableState slots share one
        // type, so reordering them still compiles but delivers the wrong states.
        return `$r8$lambda$svS91HkoaL2Q0a_sxl1WOkTKQ3U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`)
    }
}
