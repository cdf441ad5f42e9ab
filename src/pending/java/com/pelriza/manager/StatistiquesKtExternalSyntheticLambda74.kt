package com.pelriza.manager

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import java.time.LocalDate

// Holds the captured values and forwards the draw call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda74`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Double,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: TextMeasurer,
    @JvmField val `f$4`: Metrique,
    @JvmField val `f$5`: Long,
    @JvmField val `f$6`: List<*>,
    @JvmField val `f$7`: List<*>,
    @JvmField val `f$8`: StatsModele,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: LocalDate,
    @JvmField val `f$11`: LocalDate,
    @JvmField val `f$12`: Long,
    @JvmField val `f$13`: Long,
    @JvmField val `f$14`: Long,
) : Function1<DrawScope, Any?> {

    override fun invoke(drawScope: DrawScope): Any? {
        // drawScope goes last. Four Long slots (f$2, f$5, f$12 to f$14) and two LocalDate slots
        // (f$10, f$11) would silently accept misordered values.
        return `$r8$lambda$HgPICUxKVYHErwfu5jj1Mo6I8Tg`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, drawScope)
    }
}
