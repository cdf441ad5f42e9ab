/*
 * Draws the peak-hours card inside a column: a title, an optional period line, the peak hour, one
 * bar per entry of heures, and a detail panel for the tapped bar. Each entry carries an hour "h",
 * a "ca" amount and a count "n", and the displayed figures divide these by jours to give daily
 * averages. The selected bar index lives in the caller's choisie state, which the chart, the close
 * icon and the detail panel all share.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import org.json.JSONObject

@Composable
fun ColumnScope.CarteHeuresColumnContent(
    periode: String,
    r: JSONObject,
    pic: JSONObject?,
    heures: List<JSONObject>,
    jours: Double,
    choisie: MutableState<Int?>,
    totalCA: Int,
) {
    Text("Heures de pointe", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // The day count comes from r's "jours", and the "s" is added only above 1, so 1 gives "1 jour"
    // and 3 gives "3 jours".
    if (periode.isNotEmpty()) LignePeriode("Moyenne par jour, heure par heure, sur ${periode} (${r.optInt("jours")} jour${if (r.optInt("jours") > 1) "s" else ""})")
    if (pic != null) {
        // The daily figure is pic's "ca" divided by jours and truncated by toInt, so 4500 over 3
        // days gives 1500.
        Text(
            "La plus forte : ${pic.optInt("h")} h – ${pic.optInt("h") + 1} h, ${euros((pic.optInt("ca") / jours).toInt())} par jour en moyenne",
            color = KP.gris,
            fontSize = 13.sp
        )
    }
    // Each bar's value is "ca" / 100 / jours, so 9000 over 3 days gives 30.0, and odd hours get an
    // empty label. Tapping the selected bar again clears the selection.
    Spacer(Modifier.height(10.dp))
    // Une barre par créneau ; seule celle du pic est en couleur pleine.
    BarresSimples(
        l = heures.map { o ->
            Triple(
                if (o.optInt("h") % 2 == 0) "${o.optInt("h")}h" else "",
                o.optInt("ca") / 100.0 / jours,
                if (pic != null && o.optInt("h") == pic.optInt("h")) Palette.bleu else Palette.bleu.copy(alpha = 0.4f)
            )
        },
        hauteurDp = 150,
        or = choisie.value,
        surPointage = { i -> choisie.value = if (choisie.value == i) null else i }
    )
    val sel = choisie.value
    // getOrNull keeps a stale or out-of-range selection from throwing; the panel just stays
    // hidden.
    val horaire = sel?.let { heures.getOrNull(it) }
    if (horaire != null) {
        val h = horaire.optInt("h")
        val ca = horaire.optInt("ca")
        val nb = horaire.optInt("n")
        Column(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(KP.fond)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The modulo wraps the end hour, so 23 reads "De 23 h à 0 h".
                    Text("De $h h à ${(h + 1) % 24} h", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "moyenne par jour sur ${r.optInt("jours")} jours",
                        color = KP.gris,
                        fontSize = 12.sp
                    )
                }
                // Clearing choisie hides this panel and also removes the chart's highlighted bar.
                Icon(Icons.Filled.Cancel, "Fermer le détail", Modifier.clickable { choisie.value = null }, tint = KP.gris)
            }
            Row(verticalAlignment = Alignment.Top) {
                Chiffre(
                    "CA",
                    euros((ca / jours).toInt()),
                    Modifier.weight(1f)
                )
                // Orders per day use one decimal with the French comma, so 7 orders over 2 days
                // show "3,5". The basket line is skipped when nb is 0, which keeps ca / 100.0 / nb
                // from dividing by zero.
                Chiffre(
                    "Commandes",
                    "%.1f".format(Locale.FRANCE, nb / jours),
                    Modifier.weight(1f),
                    sous = if (nb > 0) "panier ${panier(ca / 100.0 / nb)}" else null
                )
                // The share is rounded to a whole percent, so 2500 out of a totalCA of 10000 shows
                // "25 %".
                Chiffre(
                    "Part du CA",
                    "${java.lang.Math.round(ca * 100.0 / totalCA)} %",
                    Modifier.weight(1f),
                    sous = "total ${euros(ca)}"
                )
            }
        }
    }
}
