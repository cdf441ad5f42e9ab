package com.pelriza.manager

import org.json.JSONObject

// Tri d'une liste de JSONObject d'après le prénom tiré de leur champ "email".
class PrenomComparator : Comparator<JSONObject> {
    /**
     * A missing "email" gives prenom an empty string, never null.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(prenom(a.optString("email")), prenom(b.optString("email")))
}
