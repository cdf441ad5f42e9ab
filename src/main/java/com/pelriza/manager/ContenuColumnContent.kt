/*
 * Builds the widget body from one DonneesWidget sized to taille. A header shows nom, plus an "En
 * service" badge when enService is set. Below it, a row holds the Attente tile always and the Avis
 * and CA tiles only when their values exist. Last, widgets at least 200dp tall get an hourly sales
 * chart via Barres.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class ContenuColumnContent(
    private val taille: DpSize,
    private val donnees: DonneesWidget,
) {
    @Composable
    fun ColumnScope.Content() {
        // The weighted name takes whatever width the badge leaves, so the badge is never squeezed
        // out.
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                donnees.nom, maxLines = 1,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = C.texte,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                ),
            )
            if (donnees.enService) {
                Text(
                    "En service",
                    modifier = GlanceModifier
                        .background(C.teinte(C.vertC, 0.15f))
                        .cornerRadius(10.dp)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    style = TextStyle(
                        color = C.vert,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        Spacer(modifier = GlanceModifier.height(8.dp))

        // Tile height follows the widget height minus 50, clamped to 60..104: 130dp gives 80dp,
        // 100dp rises to 60dp, and 180dp is capped at 104dp.
        val hCases = (taille.height.value - 50f).coerceIn(60f, 104f).dp
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(hCases),
        ) {
            // Every tile has defaultWeight, so the shown tiles split the width equally: one tile
            // fills the row, three take a third each.
            Case(
                c = C.orangeC,
                titre = "Attente",
                valeur = donnees.attente?.minSec() ?: "—",
                couleur = couleurAttente(donnees),
                sous = donnees.attenteSous,
                sousCouleur = C.gris,
                modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
            )

            // The sub-line reads "12 / 30 ce mois" when avisObjectif is 30, or just "12 ce mois"
            // without a goal.
            if (donnees.avisJour != null) {
                // Each gap is added only together with its tile, so a hidden tile leaves no stray
                // spacing.
                Spacer(modifier = GlanceModifier.width(6.dp))
                Case(
                    c = C.jauneC,
                    titre = "Avis",
                    valeur = "+${donnees.avisJour}",
                    couleur = C.texte,
                    sous = donnees.avisObjectif?.let { "${donnees.avisMois} / $it ce mois" }
                        ?: "${donnees.avisMois} ce mois",
                    sousCouleur = C.gris,
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                )
            }

            if (donnees.ca != null) {
                Spacer(modifier = GlanceModifier.width(6.dp))
                val delta = donnees.caEcart
                Case(
                    c = C.vertC,
                    titre = "CA",
                    valeur = donnees.ca.euros(),
                    couleur = C.texte,
                    sous = when {
                        // A delta of 5 reads "+5 % vs sem. dern."; -3 keeps its own minus sign,
                        // and 0 counts as positive ("+0 %"). The command count is used only when
                        // there is no delta.
                        delta != null -> "${if (delta >= 0) "+" else ""}$delta % vs sem. dern."
                        donnees.commandes != null -> "${donnees.commandes} commandes"
                        else -> ""
                    },
                    sousCouleur = delta?.let { if (it >= 0) C.vert else C.rouge } ?: C.gris,
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                )
            }
        }

        // Both conditions must hold: a tall enough widget and at least one non-empty hour list,
        // current or previous week.
        if (taille.height >= 200.dp && (donnees.heures.isNotEmpty() || donnees.heuresAvant.isNotEmpty())) {
            Spacer(modifier = GlanceModifier.height(10.dp))
            Text(
                "Ventes par heure · gris = semaine dernière",
                style = TextStyle(
                    color = C.gris,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(modifier = GlanceModifier.height(6.dp))
            // Chart height is widget height minus 215, clamped to 30..140: 250dp gives 35dp, 200dp
            // rises to 30dp, and 400dp is capped at 140dp.
            Barres(donnees, (taille.height.value - 215f).coerceIn(30f, 140f).dp)
        }
    }
}
