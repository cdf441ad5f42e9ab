package com.pelriza.manager

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Partage les photos choisies via la feuille de partage native.
internal suspend fun envoiPhotos(
    ctx: Context,
    elements: List<Triple<String, String, Boolean>>,
    envoi: MutableState<Boolean>,
    choisis: MutableState<Set<String>>,
    restoId: String,
    l: JSONObject,
) {
    envoi.value = true
    // Filtering elements keeps their display order and ignores any chosen key absent from
    // elements.
    val uris = elements.filter { it.first in choisis.value }
        .mapNotNull { (cle, _, _) -> photoPartageable(ctx, photoLivraison(restoId, l.optString("id"), cle)) }
    partager(ctx, "", uris) // pas de texte : juste les photos
    envoi.value = false
}
