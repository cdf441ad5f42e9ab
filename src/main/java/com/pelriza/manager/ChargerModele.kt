package com.pelriza.manager

/**
 * Suspends, so callers need a coroutine; it returns whatever charger returns.
 */
// Only delegates, so any exception from charger reaches the caller unchanged.
internal suspend fun chargerModele(modele: ManagerModele) = modele.charger()
