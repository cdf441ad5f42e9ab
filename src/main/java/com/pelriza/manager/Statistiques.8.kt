package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/** Panneau de détail d'une période : chiffres cumulés, services et, sur plusieurs jours,
 *  une ligne par jour. */
@Composable
fun DetailJours(
    titre: String,
    jours: List<Journee>,
    seuilBas: Double,
    seuilHaut: Double,
    sousTitre: String? = null,
    /** Flèches précédent (-1) / suivant (+1) ; null les masque. */
    aller: ((Int) -> Unit)? = null,
    estSelectionne: (Int) -> Boolean = { false },
    fermer: () -> Unit,
) {
    // Cumul des jours : total, midi et soir.
    val total = ServiceStat().apply { jours.forEach { ajouter(it.total) } }
    val midi = ServiceStat().apply { jours.forEach { ajouter(it.midi) } }
    val soir = ServiceStat().apply { jours.forEach { ajouter(it.soir) } }
    // Sur plusieurs jours, CA et commandes sont ramenés à une moyenne par jour.
    val nJours = max(1, jours.size)
    // An empty list counts as not several, so it gets the single-day layout with dashes for
    // missing figures.
    val plusieurs = jours.size > 1

    Column(
        Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(KP.fond).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrows sit on each side of the title, with -1 on the left and +1 on the right.
            // estSelectionne receives the same direction.
            if (aller != null) FlecheDetail(-1, estSelectionne(-1), aller)
            Column {
                Text(titre, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (plusieurs) Text("moyenne par jour sur ${jours.size} jours", color = KP.gris, fontSize = 12.sp)
            }
            if (aller != null) FlecheDetail(1, estSelectionne(1), aller)
            // Pushes the close icon to the far right.
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Cancel, "Fermer le détail",
                tint = KP.gris, modifier = Modifier.clickable { fermer() },
            )
        }
        // Chiffres vedettes : CA, commandes, attente.
        Row(verticalAlignment = Alignment.Top) {
            // nJours is at least 1, so an empty list divides by 1 rather than by zero.
            val ca = total.caCentimes?.let { euros(it / nJours) } ?: "—"
            Chiffre("CA", ca, Modifier.weight(1f))
            val cmd = total.commandes
            // A single day shows the raw count. Over several days the average is rounded, e.g. 25
            // orders over 2 days gives 12.5, shown as 13.
            val moyCmd = if (plusieurs) Math.round(cmd.toDouble() / nJours).toString() else cmd.toString()
            Chiffre("Commandes", moyCmd, Modifier.weight(1f), sousTitre = panierDe(total)?.let { "panier $it" })
            val attente = total.attente?.let { minutesSecondes(it) + " min" } ?: "—"
            val couleurAttente = total.attente?.let { Palette.moyenneAttente(it, seuilBas, seuilHaut) }
            Chiffre(
                "Attente", attente, Modifier.weight(1f),
                couleurAttente,
                total.pire?.let { "pire ${minutesSecondes(it)} min" },
            )
        }
        // The midday and evening split is shown for a single day only. If either service had
        // orders, both lines appear, even one at zero.
        if (!plusieurs && (midi.commandes > 0 || soir.commandes > 0)) {
            LigneService("Midi", Palette.midi, midi)
            LigneService("Soir", Palette.soir, soir)
        }
        // Plusieurs jours ? Chaque jour sur une ligne, les plus récents d'abord.
        if (plusieurs) {
            HorizontalDivider(color = KP.trait)
            // Sorts a copy, so the order of jours is left as given.
            for (jour in jours.sortedByDescending { it.date }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        court(jour.date), modifier = Modifier.width(70.dp),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Day rows show each day's own totals, not the per-day averages used in the
                    // header.
                    Text(
                        jour.total.caCentimes?.let { euros(it) } ?: "—",
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        " · ${jour.total.commandes} cmd", modifier = Modifier.weight(1f),
                        color = KP.gris, fontSize = 12.sp,
                    )
                    // A day with no waiting time gets no cell; the weighted order text still fills
                    // the row.
                    jour.total.attente?.let {
                        Text(
                            minutesSecondes(it) + " min",
                            color = Palette.moyenneAttente(it, seuilBas, seuilHaut),
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        sousTitre?.let { Text(it, color = KP.gris, fontSize = 12.sp) }
    }
}
