/*
 * Suspends while the given model starts its counting step through commencerComptage.
 */
package com.pelriza.manager

internal suspend fun commencerComptage(modele: ReserveModele) {
    modele.commencerComptage()
}
