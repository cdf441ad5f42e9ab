/*
 * Builds the suppliers block as rows: one clickable row per supplier, then an add row. Clicking a
 * supplier row puts its JSONObject into `edition`, and the add row sets `nouveau` to true; neither
 * row changes `liste`.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Store
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Contenu du bloc de [FournisseursView] : une ligne par fournisseur (grossiste, jours
 *  de commande, mode d'envoi) qui ouvre son édition, puis la ligne d'ajout. */
@Composable
internal fun ColumnScope.FournisseursColumnContent(
    liste: MutableState<List<JSONObject>>,
    edition: MutableState<JSONObject?>,
    nouveau: MutableState<Boolean>
) {
    for ((i, f) in liste.value.withIndex()) {
        if (i > 0) SeparateurKP()
        // A missing "jours" array gives an empty list, and `optInt` reads non-numeric entries as
        // 0.
        val jours = a(f, "jours")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
        // `listOfNotNull` drops a missing grossiste. The days follow ORDRE's order, not the
        // array's order, and an empty result shows the prompt. Any envoi other than "auto" shows
        // WhatsApp.
        LigneKP(
            f.optString("nom"),
            listOfNotNull(
                s(f, "grossiste"),
                (ORDRE.filter { it in jours }.joinToString(" ") { JOURS_C[it] })
                    .ifEmpty { "jour de commande à choisir" },
                if (s(f, "envoi") == "auto") "automatique" else "WhatsApp",
            ).joinToString(" · "),
            Icons.Filled.Store,
            Palette.bleu,
        ) { edition.value = f }
    }
    // The add row gets a separator only when at least one supplier row sits above it.
    if (liste.value.isNotEmpty()) SeparateurKP()
    LigneKP(
        "Ajouter un fournisseur",
        null,
        Icons.Filled.AddCircle,
        Palette.vert,
        false
    ) { nouveau.value = true }
}
