/*
 * Builds the content of a column card as a composable lambda: while `charge` is false it shows
 * only the loading view; afterwards it draws one row per resto. Each row finds its figures in
 * `lignes` under the resto's "id". It chooses between the day's cumulative figures and the figures
 * of a "moment", then lays out a status dot, the name, a summary line, the amount and a delta. The
 * lambda reads `charge.value` and `lignes.value` during composition, so the card recomposes when
 * either state changes.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Contenu de la carte « direct » de tous les établissements.
 * Une ligne par resto, comparée à la semaine dernière. Un séparateur
 * est placé entre deux lignes.
 */
internal fun DirectTousCarteContent(
    restos: List<JSONObject>,
    charge: MutableState<Boolean>,
    lignes: MutableState<Map<String, JSONObject?>>
): @Composable ColumnScope.() -> Unit = {
    if (!charge.value) {
        // No entry in `lignes` is read until `charge` becomes true.
        Chargement()
    } else {
        restos.forEachIndexed { index, r ->
            val id = r.optString("id")
            // A resto whose id is absent from the map, or maps to null, leaves `l` null and is
            // drawn as having no linked till.
            val l = lignes.value[id]
            // Sans « moment », ou si son état est « direct », on affiche le cumul du jour ;
            // sinon les chiffres du moment (point grisé).
            val momentLigne = l?.let { ligne -> o(ligne, "moment") }
            // Any `etat` other than "direct" makes `estDirect` false, and the amounts below come
            // from the moment object.
            val estDirect = momentLigne == null || s(momentLigne, "etat") == "direct"
            // Montant de comparaison : moment.avant, ou semaineDerniere.memeHeure en direct.
            val ca = when {
                // The `?: 0` fallbacks set all three amounts to 0 when there is no ligne or a
                // lookup yields null. `optInt` also gives 0 for a missing key.
                l == null -> 0
                !estDirect -> momentLigne?.let { m -> i(m, "ca") } ?: 0
                else -> o(l, "aujourdhui")?.optInt("ca") ?: 0
            }
            val nb = when {
                l == null -> 0
                !estDirect -> momentLigne?.let { m -> i(m, "n") } ?: 0
                else -> o(l, "aujourdhui")?.optInt("n") ?: 0
            }
            val avant = when {
                l == null -> 0
                !estDirect -> momentLigne?.let { m -> o(m, "avant") }?.let { precedent -> i(precedent, "ca") } ?: 0
                else -> o(l, "semaineDerniere")?.let { o(it, "memeHeure") }?.optInt("ca") ?: 0
            }
            // The separator goes before every row except the first, so three restos get two
            // separators.
            if (index > 0) SeparateurKP(0)
            Row(
                modifier = Modifier.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // `weight(1f)` gives this column all the remaining width, so the amount column
                // keeps its natural width at the row's end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Point d'état, seulement pour un resto dont la caisse est reliée.
                        if (l != null) {
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (estDirect) Palette.vert
                                        else KP.gris.copy(alpha = 0.6f)
                                    )
                            )
                        }
                        // The two leading spaces set the name apart from the dot and are added
                        // only when the dot is drawn.
                        Text(
                            (if (l != null) "  " else "") + r.optString("name"),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    Text(
                        if (l == null) {
                            "Caisse non reliée"
                        } else {
                            // The header falls back to "En direct" when there is no moment or it
                            // has no `titre`.
                            val entete = momentLigne?.let { s(it, "titre") } ?: "En direct"
                            // With nb = 3 and avant > 0 the line reads "En direct · 3 commandes ·
                            // la semaine dernière " followed by euros(avant). With nb of 0 or 1
                            // the word stays singular.
                            val comparaison = if (avant > 0) {
                                " · " + (s(l, "comparaison") ?: "la semaine dernière") + " " + euros(avant)
                            } else ""
                            "$entete · $nb commande${if (nb > 1) "s" else ""}$comparaison"
                        },
                        color = KP.gris,
                        fontSize = 12.sp,
                        maxLines = 2
                    )
                }
                if (l != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        Text(
                            euros(ca),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                        // The reference is null under the same `avant > 0` test that hides the
                        // comparison text, so the subtitle and the delta agree.
                        Delta(ca.toDouble(), if (avant > 0) avant.toDouble() else null)
                    }
                } else {
                    // A dash stands in for the amount when the till is not linked, and no delta is
                    // drawn.
                    Text(
                        "—",
                        color = KP.gris,
                        fontWeight = FontWeight.Black,
                        fontSize = 24.sp
                    )
                }
            }
        }
    }
}
