/*
 * Renders one reserve section as a column of item rows, headed by a group total when any item has
 * a group. For each JSONObject item, it reads the state and need from the model and works out one
 * unavailable flag. That flag chooses between two layouts: a rupture line with an "Il y en a"
 * button, or a normal line with need text, a warning, a need button and a counter. Every action
 * launches a coroutine in the given scope that calls one model method, and the composable never
 * waits for it.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the items, the model and the scope. Each time it is invoked, one instance redraws the
 * whole section.
 */
internal class ReserveItemsSection(
    private val items: List<JSONObject>,
    private val m: ReserveModele,
    private val portee: CoroutineScope
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        // Total du groupe, si un article en indique un.
        val grp = items.firstOrNull {
            it.s("groupe") != null
        }?.let { it.s("groupe") }
        if (grp != null) {
            TotalKebab(m, items, grp)
        }
        items.forEachIndexed { i, item ->
            if (i > 0) SeparateurKP(16)
            val etat = m.etat(item)
            val besoin = m.besoin(item)
            // The item is unavailable if either the state's own flag or the model's rupture check
            // says so. This single flag turns the name red with a strike-through, shows the
            // rupture message and hides the counter.
            val indispo = etat.indispo || m.enRupture(item)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (etat.qty == 0) 0.55f else 1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                    // Nom de l'article, barre s'il est indisponible.
                    Text(
                        text = item.optString("name"),
                        color = when {
                            // The unavailable branch is tested first, so an unavailable item at
                            // quantity 0 is red, not grey.
                            indispo -> Palette.rouge
                            etat.qty == 0 -> KP.gris
                            else -> KP.texte
                        },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = if (indispo)
                            TextDecoration.LineThrough else null
                    )
                    if (indispo) {
                        // Article en rupture : bouton pour le déclarer de nouveau disponible.
                        Text(
                            "En rupture : plus rien",
                            color = Palette.rouge,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        PetitBoutonReserve(
                            "Il y en a",
                            Icons.Filled.CheckCircle,
                            Palette.vert
                        ) { portee.launch { m.markAvailable(item) } }
                    } else {
                        // Ligne discrète : besoin calculé + éventuelle note.
                        val lignes = listOfNotNull(
                            if (besoin > 0) {
                                // For example, need 3 with cible 5 gives "il en faut 3 (minimum
                                // 5)". With cible 3 or no cible, it stays "il en faut 3".
                                val cible = item.i("cible")
                                "il en faut $besoin" +
                                    (if (cible != null && cible != besoin)
                                        " (minimum $cible)" else "")
                            } else null,
                            item.s("note")
                        ).filter { it.isNotEmpty() }
                            .joinToString(" · ")
                        if (lignes.isNotEmpty()) {
                            Text(
                                lignes, color = KP.gris, fontSize = 12.sp
                            )
                        }
                        // Drapeau « bas0 » : plus rien en bas.
                        if (item.b("bas0") == true) {
                            Text(
                                "Plus rien en bas", color = Palette.rouge,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                            )
                        }
                        // Pas besoin / remettre le besoin (selon l'état).
                        when {
                            // At most one button shows. With a quantity set, it offers to clear
                            // the need. At quantity 0 with a positive need, it offers to restore
                            // that need. With neither, there is no button.
                            etat.qty > 0 -> PetitBoutonReserve(
                                "Pas besoin",
                                Icons.Filled.RemoveCircleOutline,
                                KP.gris
                            ) { portee.launch { m.clearNeed(item) } }
                            besoin > 0 -> PetitBoutonReserve(
                                "Remettre $besoin",
                                Icons.Filled.Undo,
                                Palette.bleu
                            ) {
                                // The need captured during composition is sent back, so the amount
                                // restored matches the amount in the label.
                                portee.launch { m.restoreNeed(item, besoin) }
                            }
                        }
                    }
                }
                // Unavailable items get no counter, which leaves "Il y en a" as their only action.
                if (!indispo) {
                    Box(
                        modifier = Modifier
                            .alpha(if (etat.qty == 0) 0.55f else 1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        CompteurKP(etat.qty) {
                            // Each value the counter hands to this lambda goes to setQty in a new
                            // coroutine.
                            portee.launch { m.setQty(item, it) }
                        }
                    }
                }
            }
        }
    }
}
