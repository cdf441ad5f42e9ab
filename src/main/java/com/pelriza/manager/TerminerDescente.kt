/*
 * Ends the current descente on the model, then resets forcerComptage to false.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun terminerDescente(modele: ReserveModele, parCases: String, d: List<Map<String, Any>>, e: List<Map<String, Any>>, forcerComptage: MutableState<Boolean>) {
    // A par value from the in-progress record in suivi takes precedence over parCases.
    modele.descente("fin", modele.suivi?.optJSONObject("enCours")?.s("par") ?: parCases, d, e)
    forcerComptage.value = false
}
