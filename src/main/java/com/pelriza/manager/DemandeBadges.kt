/*
 * Builds colored Puce badges for one request record: caisse state, an avis badge when relevant,
 * and abonnement state when present.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.DemandeBadges(r: JSONObject) {
    val c = s(r, "caisse")
    Puce(
        "caisse : " + if (c != null) c else "non reliée",
        if (c == null) {
            Palette.orange
        } else {
            // A null caisse reads "non reliée" in orange; a value containing "erreur", such as
            // "erreur sync", is red, and any other value is green.
            if (c.contains("erreur")) Palette.rouge else Palette.vert
        }
    )
    // The avis badge appears if modules lists avis or an avis value exists; only the exact value
    // "erreur" turns it red.
    if (textes(a(r, "modules")).contains("avis") || s(r, "avis") != null) {
        val avis = s(r, "avis")
        Puce("avis : " + if (avis != null) avis else "—", if (s(r, "avis") == "erreur") Palette.rouge else Palette.vert)
    }
    val ab = s(r, "abonnement")
    if (ab != null) {
        Puce(
            if (ab == "active") {
                "abonné"
            } else {
                if (ab == "essai") "essai" else ab
            },
            if (ab == "active") Palette.vert else Palette.orange
        )
    }
}
