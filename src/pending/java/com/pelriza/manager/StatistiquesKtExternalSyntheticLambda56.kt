package com.pelriza.manager

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import java.time.LocalDate

// Holds the captured values and forwards the draw call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda56`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Double,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: TextMeasurer,
    @JvmField val `f$5`: LocalDate,
    @JvmField val `f$6`: List<*>,
    @JvmField val `f$7`: MutableState<*>,
) : Function1<DrawScope, Any?> {

    override fun invoke(drawScope: DrawScope): Any? {
        // The same captured references are reused on every draw, with drawScope appended last.
        // Keep f$0 to f$7 in their current order.
        return `$r8$lambda$wgtbiblR2Yqnp_jSLjMZo21q3ZI`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, drawScope)
    }
}
