/*
 * Builds the Pertes tile from a period JSONObject. It shows the cost in euros, a loss count, a
 * delta against the "avant" period and a MiniPertes chart of pertesJ, and a click sets
 * pertesOuvert to true. The init block copies every constructor argument into its private field.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class PertesTuile constructor(
    periode: JSONObject,
    count: Int,
    sansPrix: Int,
    pertesJ: MutableState<List<Double>>,
    pertesOuvert: MutableState<Boolean>
) {
    private val periode: JSONObject

    private val count: Int
    private val sansPrix: Int
    private val pertesJ: MutableState<List<Double>>
    private val pertesOuvert: MutableState<Boolean>

    @Composable
    operator fun invoke(modifier: Modifier) {
        // The subtitle adds "s" only above one loss and adds the priceless part only when it is
        // positive, so 3 and 2 give "3 pertes · 2 sans prix", while 1 and 0 give "1 perte".
        Tuile(modifier,
            "pertes",
            "Pertes",
            euros(periode.optDouble("cout")),
            "$count perte${(if (count > 1) "s" else "")}" + (if (sansPrix > 0) " · $sansPrix sans prix" else ""),
            {
                // Compare with the previous period only when it had losses
                val avant = periode.o("avant")
                // optDouble returns NaN when "cout" is missing, and NaN > 0 is false, so in that
                // case no Delta is drawn.
                if (avant != null) if (avant.optDouble("cout") > 0) Delta(
                    periode.optDouble("cout"),
                    avant.optDouble("cout"),
                    true
                )
                // Reading pertesJ.value during composition makes the tile recompose when that list
                // changes.
                MiniPertes(pertesJ.value)
            },
            Palette.rouge,
            remember { { _: String -> pertesOuvert.value = true } }
        )
    }

    init {
        this.periode = periode
        this.count = count
        this.sansPrix = sansPrix
        this.pertesJ = pertesJ
        this.pertesOuvert = pertesOuvert
    }
}
