package com.pelriza.manager

import androidx.compose.runtime.Composer
import java.time.LocalDate

// Holds the captured values and forwards the composable call to the matching function in Statistiques.
class `StatistiquesKt$$ExternalSyntheticLambda31`(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Double?,
    @JvmField val `f$2`: Double?,
    @JvmField val `f$3`: Double,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: String,
    @JvmField val `f$9`: LocalDate,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The composer and changed values follow the fifteen captured fields. f$12 to f$14 are all
        // Int, and f$1 and f$2 are both Double?, so swapping them goes unnoticed.
        return `$r8$lambda$QWFDq_gmPcj_7bbfNTBY_dAUqP8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed)
    }
}
