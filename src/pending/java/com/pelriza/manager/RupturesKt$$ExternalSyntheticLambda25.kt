package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Callback taking a LazyListScope. It stores sixteen values, including three flags, a JSON object,
 * a list, several states, a Nav and a MutableIntState.
 */
class `RupturesKt$$ExternalSyntheticLambda25`(z: Boolean, jSONObject: JSONObject?, list: List<*>?, z2: Boolean, z3: Boolean, mutableState: MutableState<*>?, mutableState2: MutableState<*>?, mutableState3: MutableState<*>?, coroutineScope: CoroutineScope?, str: String?, mutableState4: MutableState<*>?, mutableState5: MutableState<*>?, mutableState6: MutableState<*>?, mutableState7: MutableState<*>?, nav: Nav?, mutableIntState: MutableIntState?) : Function1<Any?, Any?> {
    @JvmField val `f$0`: Boolean = z
    @JvmField val `f$1`: JSONObject? = jSONObject
    @JvmField val `f$2`: List<*>? = list
    @JvmField val `f$3`: Boolean = z2
    @JvmField val `f$4`: Boolean = z3
    @JvmField val `f$5`: MutableState<*>? = mutableState
    @JvmField val `f$6`: MutableState<*>? = mutableState2
    @JvmField val `f$7`: MutableState<*>? = mutableState3
    @JvmField val `f$8`: CoroutineScope? = coroutineScope
    @JvmField val `f$9`: String? = str
    @JvmField val `f$10`: MutableState<*>? = mutableState4
    @JvmField val `f$11`: MutableState<*>? = mutableState5
    @JvmField val `f$12`: MutableState<*>? = mutableState6
    @JvmField val `f$13`: MutableState<*>? = mutableState7
    @JvmField val `f$14`: Nav? = nav
    @JvmField val `f$15`: MutableIntState? = mutableIntState

    override fun invoke(obj: Any?): Any? {
        // The argument is cast to LazyListScope?, so a non-null argument of another type throws
        // ClassCastException. The sixteen fields go first in declaration order and the scope goes
        // last. Adding or reordering a field means changing the target to match.
        return RupturesKt.`$r8$lambda$XWfhLf6uunW0G_tw_ZhBpBuZCWk`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, obj as LazyListScope?)
    }
}
