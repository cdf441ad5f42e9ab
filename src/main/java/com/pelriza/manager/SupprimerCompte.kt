/*
 * Deletes the account with a DELETE request that carries the trimmed confirmation e-mail. It then
 * signs out and notifies the caller.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun supprimerCompte(
    quandDeconnecte: () -> Unit,
    envoi: MutableState<Boolean>,
    confirmation: MutableState<String>,
    message: MutableState<String?>,
) {
    // envoi stays true for the whole request.
    envoi.value = true
    try {
        Api.obj(
            chemin = "api/manager/account",
            methode = "DELETE",
            corps = mapOf("email" to confirmation.value.trim()),
        )
        // Sign-out happens only if the delete call returned without throwing.
        Api.deconnexion()
        quandDeconnecte()
    } catch (e: Exception) {
        // A failure leaves the session in place and shows the exception's message.
        message.value = e.message
    }
    // Runs after success or a caught Exception, so envoi is cleared either way.
    envoi.value = false
}
