/*
 * Removes the delivery entry at the given index through the model's supprimerAjout.
 */
package com.pelriza.manager

internal suspend fun supprimerLivraison(modele: ReserveModele, index: Int) {
    modele.supprimerAjout(index)
}
