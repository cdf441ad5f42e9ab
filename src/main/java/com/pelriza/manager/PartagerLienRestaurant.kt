package com.pelriza.manager

import android.content.Context
import org.json.JSONObject

// Partage le lien d'une demande (f). | Share the link from a demand (f).
suspend fun partagerLienRestaurant(ctx: Context, f: JSONObject) {
    // A missing "lien" key gives an empty link instead of throwing.
    val lien = f.optString("lien")
    partager(ctx, lien, emptyList())
}
