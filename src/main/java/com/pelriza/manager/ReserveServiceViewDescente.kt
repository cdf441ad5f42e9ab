/*
 * Forwards trimmed text to the model's descent starting at "debut".
 */
package com.pelriza.manager

internal suspend fun reserveServiceViewDescente(model: ReserveModele, text: String) {
    // Whitespace-only text becomes null, not an empty string.
    val sousIntent = text.trim().ifEmpty { null }
    model.descente("debut", sousIntent)
}
