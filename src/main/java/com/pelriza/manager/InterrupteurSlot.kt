package com.pelriza.manager

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Remplit l'emplacement droit d'une ligne de réglages avec un interrupteur.
 * Chaque bascule est écrite immédiatement via [ReglagesModele.maj].
 */
class InterrupteurSlot(
    private val v: JSONObject,
    private val cle: String?,
    private val portee: CoroutineScope,
    private val rm: ReglagesModele
) {
    @Composable
    operator fun invoke() {
        // The switch is drawn from v, not from local state.
        InterrupteurKP(
            checked = v.optBoolean(cle),
            onChange = { nv -> portee.launch { rm.maj(cle!!, nv) } }
        )
    }
}
