/*
 * Suspends until the given model's charger call returns, forwarding to it directly.
 */
package com.pelriza.manager

suspend fun chargerModele(modele: ManagerModele) {
    modele.charger()
}
