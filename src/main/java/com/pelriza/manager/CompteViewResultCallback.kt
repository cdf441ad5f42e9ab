package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Rappel booléen du bloc CompteView : transmet la valeur reçue, avec le compte, le champ
 * et l'état de la phase code, au traitement du bloc.
 */
internal class CompteViewResultCallback(
    private val compte: List<Any?>,
    private val champ: String,
    private val portee: CoroutineScope,
    private val rid: String,
    private val u: Int,
    private val phase: MutableState<PhaseCode?>,
    private val codeVu: MutableState<String>,
) : (Boolean) -> Unit {
    /**
     * Captures the account state so it fits where a (Boolean) -> Unit is expected. The received
     * value is passed last.
     */
    override fun invoke(ok: Boolean) = compteViewOnResult(compte, champ, portee, rid, u, phase, codeVu, ok)
}
