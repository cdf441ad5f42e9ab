package com.pelriza.manager

/** Enregistre la préférence de notification « messages » sur le serveur. */
internal suspend fun ecransServiceNotificationsUpdate(on: Boolean) {
    try {
        // Failures are dropped, so the switch may not match the server.
        Api.obj("api/manager/notifications", "POST", mapOf("prefs" to mapOf("messages" to on)))
    } catch (e: Exception) { /* erreur ignorée */ }
}
