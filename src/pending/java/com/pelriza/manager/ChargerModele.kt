package com.pelriza.manager

/**
 * Suspends, so callers need a coroutine; it returns whatever charger returns.
 */
private suspend fun chargerModele(modele: ManagerModele) = modele.charger()
