/*
 * Acts as a (Boolean) -> Unit switch callback. Each call forwards the new state, together with the
 * captured scope, ids, model and warning holder, to onModuleToggled.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Interrupteur d'un module. */
class ModulesViewToggle(
    private val scope: CoroutineScope,
    private val rid: String,
    private val cle: String,
    private val modele: ManagerModele,
    private val avertissement: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) = onModuleToggled(scope, rid, cle, modele, avertissement, b)
}
