/*
 * Suspends while modele.charger() runs and does nothing else before or after it.
 */
package com.pelriza.manager

internal suspend fun nouveauRestaurantChargement(modele: ManagerModele) {
    modele.charger()
}
