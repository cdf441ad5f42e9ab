package com.pelriza.manager

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer

// Holds the captured values and forwards the draw call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda69`(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Double,
    @JvmField val `f$2`: Double,
    @JvmField val `f$3`: Int?,
    @JvmField val `f$4`: TextMeasurer,
    @JvmField val `f$5`: Long,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: String,
    @JvmField val `f$9`: Long,
) : Function1<DrawScope, Any?> {

    override fun invoke(drawScope: DrawScope): Any? {
        // Argument order matters: f$1 and f$2 are Double, f$5 and f$9 are Long, and f$7 and f$8
        // are String, so any swap still compiles.
        return `$r8$lambda$IxBukO0H1C53aB81gw5U8w35rDY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, drawScope)
    }
}
