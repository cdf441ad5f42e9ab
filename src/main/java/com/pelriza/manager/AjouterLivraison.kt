/*
 * Forwards a delivery name and quantity to the model's ajout suspend call.
 */
package com.pelriza.manager

internal suspend fun ajouterLivraison(modele: ReserveModele, nom: String, quantite: Int) {
    modele.ajout(nom, quantite)
}
