/*
 * Builds the Commandes en retard tile from a late rate in percent, with the objective minutes
 * taken from stats and a DeltaRetour comparison. A click writes the tile id into detail.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class RetardTuile(
    rate: Double,
    stats: StatsModele,
    stat: ServiceStat,
    detail: MutableState<String?>
) {
    private val rate: Double

    private val stats: StatsModele

    private val stat: ServiceStat

    private val detail: MutableState<String?>
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Math.round turns 7.5 into "8 %". Colour thresholds are inclusive, so 20 is rouge, 8 is
        // orange and 7.9 is vert. objectif.toInt() truncates, so 12.9 reads as 12 min.
        Tuile(
            modifier,
            "retard",
            "Commandes en retard",
            valeur = "${Math.round(rate)} %",
            sousTitre = "plus de ${stats.objectif.toInt()} min",
            contenu = { DeltaRetour(rate, stat) },
            // Clicking the tile selects its detail panel by id
            couleurValeur = (if (rate >= 20) Palette.rouge else if (rate >= 8) Palette.orange else Palette.vert), onClick = remember { { id: String -> detail.value = id }
            }
        )
    }

    /**
     * Copies each constructor argument into the matching private field.
     */
    init {
        this.rate = rate
        this.stats=stats
        this.stat=stat
        this.detail=detail
    }

}
