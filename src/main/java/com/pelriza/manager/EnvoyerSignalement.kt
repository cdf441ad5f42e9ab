/*
 * Posts the typed report for one restaurant while the sending flag is set, then shows a thank-you
 * or error text in the message.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

suspend fun envoyerSignalement(rid: String, envoi: MutableState<Boolean>, texte: MutableState<String>, message: MutableState<String?>) {
    envoi.value = true
    try {
        Api.obj("api/manager/restaurants/$rid/report", "POST", mapOf("message" to texte.value))
        message.value = "Envoyé. Merci."
        // The input is cleared only after a successful post, so a failed report keeps its text for
        // another try.
        texte.value = ""
    } catch (e: Exception) {
        message.value = e.message
    }
    envoi.value = false
}
