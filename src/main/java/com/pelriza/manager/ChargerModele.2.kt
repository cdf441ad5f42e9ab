package com.pelriza.manager

suspend fun chargerModele(modele: ManagerModele) {
    // Only delegates, so any exception from charger reaches the caller unchanged.
    modele.charger()
}
