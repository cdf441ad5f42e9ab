package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- composants -----------------------------------------------------------

@Composable
internal fun CarteServices(modele: StatsModele, metrique: Metrique) {
    // Add up every day's midi service into one total, and do the same for soir.
    val midi = ServiceStat().apply { modele.jours.forEach { ajouter(it.midi) } }
    val soir = ServiceStat().apply { modele.jours.forEach { ajouter(it.soir) } }
    // Pour la moyenne d'attente, on compare le nombre de commandes.
    val m = if (metrique == Metrique.attente) Metrique.commandes else metrique
    val vMidi = valeur(midi, m) ?: 0.0
    val vSoir = valeur(soir, m) ?: 0.0
    // A missing value counts as zero, so the other service gets the whole share. If both are zero,
    // the share falls back to 0.5 and each column shows 50 %. For example, vMidi 300 and vSoir 100
    // give part 0.75, so 75 % and 25 %.
    val total = vMidi + vSoir
    // Midi en vert à gauche, soir en bleu à droite : c'est l'ordre qui sert de légende.
    val part = if (total > 0) vMidi / total else 0.5

    Carte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Equal weights keep both columns the same width, whatever their share.
            ColonneService("🍽 Midi", Palette.QG, midi, part, modele, Modifier.weight(1f))
            // Séparation blanche entre les deux colonnes.
            Box(Modifier.width(2.dp).height(130.dp).background(Color.White))
            ColonneService(
                "🌙 Soir", Palette.BLEU, soir, 1 - part, modele,
                Modifier.weight(1f).padding(start = 14.dp),
            )
        }
    }
}

@Composable
private fun ColonneService(
    label: String, couleur: Color, s: ServiceStat, part: Double,
    modele: StatsModele, modifier: Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(11.dp).clip(RoundedCornerShape(3.dp)).background(couleur))
            Text(" $label ", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each side is rounded on its own, so the two figures can sum to 101. For example,
            // part 0.125 shows 13 % and 1 - part shows 88 %.
            Text("${Math.round(part * 100)} %", color = KP.gris, fontSize = 13.sp)
        }
        // Show the order count when the revenue is unknown.
        Text(
            s.caCentimes?.euros() ?: "${s.commandes} cmd",
            fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1,
        )
        // Montant HT et nombre de commandes, quand le CA est connu.
        s.caCentimes?.let {
            Text(
                "${TVA.ht(it)} · ${s.commandes} commandes",
                color = KP.gris, fontSize = 12.sp,
            )
        }
        s.attente?.let { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(Palette.moyenneAttente(a, modele.objectif, modele.orange))
                )
                Text(" attente ${a.minutesSecondes()} min", color = KP.gris, fontSize = 12.sp)
            }
        }
    }
}

internal fun panierDe(s: ServiceStat): String? {
    val ca = s.caCentimes ?: return null
    // Return null rather than divide by zero when no order carries a revenue.
    if (s.commandesAvecCA <= 0) return null
    // Moyenne sur les seules commandes qui ont un CA.
    return panier((ca / 100.0) / s.commandesAvecCA)
}
