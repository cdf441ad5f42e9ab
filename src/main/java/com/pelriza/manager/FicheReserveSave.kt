/*
 * Posts the text as texte to the restaurant's reserve-fiche endpoint, then sets message to a
 * confirmation or the exception's message.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun FicheReserveSave(rid: String, texte: MutableState<String>, message: MutableState<String?>) {
    try {
        Api.obj("api/manager/restaurants/$rid/reserve-fiche", "POST", mapOf("texte" to texte.value))
        message.value = "Enregistrée."
    } catch (e: Exception) {
        message.value = e.message
    }
}
