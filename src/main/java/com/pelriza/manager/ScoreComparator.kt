package com.pelriza.manager

import org.json.JSONObject

/** Tri croissant sur la clé "s" (0 si absente). */
internal class ScoreComparator : Comparator<JSONObject> {
    /**
     * Objects without s tie with objects whose s is zero.
     */
    override fun compare(a: JSONObject, b: JSONObject) =
        a.optDouble("s", 0.0).compareTo(b.optDouble("s", 0.0))
}
