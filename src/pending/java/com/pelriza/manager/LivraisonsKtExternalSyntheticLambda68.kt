package com.pelriza.manager

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Carries seventeen values for SwipeBar$lambda$114, ending in two Int fields, f$15 and f$16.
 */
class LivraisonsKtExternalSyntheticLambda68(@JvmField val `f$0`: String, @JvmField val `f$1`: String, @JvmField val `f$2`: JSONObject, @JvmField val `f$3`: Boolean, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Function0<*>, @JvmField val `f$6`: Function0<*>, @JvmField val `f$7`: Function0<*>, @JvmField val `f$8`: Function1<*, *>, @JvmField val `f$9`: Function1<*, *>, @JvmField val `f$10`: Function1<*, *>, @JvmField val `f$11`: Function0<*>, @JvmField val `f$12`: Function0<*>, @JvmField val `f$13`: Function0<*>, @JvmField val `f$14`: Function0<*>, @JvmField val `f$15`: Int, @JvmField val `f$16`: Int) : (Composer, Int) -> Any? {
    override fun invoke(obj: Composer, obj2: Int): Any? {
        // The Composer and Int given to invoke come after f$16, so the captured Ints and the
        // incoming Int are kept apart only by position.
        return `SwipeBar$lambda$114`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, obj, obj2)
    }
}
