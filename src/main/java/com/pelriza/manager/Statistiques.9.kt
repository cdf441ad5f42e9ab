package com.pelriza.manager

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

private val LONGS_JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

/** Comparaison matière : moyenne du jour de la semaine sur l'historique, avec le gagnant en or. */
@Composable
internal fun CarteSemaine(modele: StatsModele, metrique: Metrique) {
    val moyennes = (0..6).mapNotNull { dow ->
        val cles = modele.jours.filter { it.date.dayOfWeek.value - 1 == dow }
        if (cles.isEmpty()) null else {
            if (metrique == Metrique.attente) {
                // Waiting time comes from somme over all matching days rather than a plain
                // average, and a null result drops that weekday.
                somme(cles).attente?.let { dow to it }
            } else {
                // Days with no value for this metric are ignored, and a weekday with none at all
                // gets no bar.
                val vs = cles.mapNotNull { valeur(it.total, metrique) }
                if (vs.isEmpty()) null else dow to vs.average()
            }
        }
    }
    // or = le meilleur jour de la semaine pour la métrique active (max, sauf l'attente → min)
    val goldJour = if (metrique == Metrique.attente) moyennes.minByOrNull { it.second }?.first
        else moyennes.maxByOrNull { it.second }?.first
    // barre touchée par l'utilisateur (null = aucune)
    var selection by remember { mutableStateOf<Int?>(null) }
    Carte {
        TitreSection("📅 Le meilleur jour", "matière")
        val barres = moyennes.map { (dow, v) -> Triple(LONGS_JOURS[dow], v, if (dow == goldJour) Or else Accent) }
        // The selection is a position in barres, not a weekday number. Tapping the selected bar
        // again clears it.
        BarresSimples(barres, 155, formaterValeur = formateurMetrique(metrique), or = selection, surPointage = { selection = if (selection == it) null else it })
        if (moyennes.size < 2) Note("Encore ${(2 - moyennes.size).coerceAtLeast(1)} jour de plus pour comparer les jours.")
    }
}

/** Graphe en barres rendu sur canevas. `or` = indice de la barre mise en avant (les autres s'effacent).
 *  Une barre dont le libellé vaut `repere` affiche `texteRepere`, sauf si `formaterValeur` est fourni.
 *  `depuisZero=false` : l'axe part de 85 % du minimum au lieu de 0. Le tap localise la barre touchée (`surPointage`). */
@Composable
fun BarresSimples(l: List<Triple<String, Double, Color>>, hauteurDp: Int, repere: String? = null, texteRepere: String? = null, formaterValeur: ((Double) -> String)? = null, depuisZero: Boolean = true, or: Int? = null, surPointage: ((Int) -> Unit)? = null) {
    val appareil = rememberTextMeasurer()
    val blancsTraces = KP.gris; val grisTraces = KP.texte
    // An empty list falls back to 1.0 so the scale stays defined.
    val vmax = l.maxOfOrNull { it.second } ?: 1.0
    // Étendue clampée > 0 : valeurs nulles ne cassent pas le dessin.
    val etendueMax = vmax.coerceAtLeast(0.0001) * 1.15
    val etendueMin = if (depuisZero) 0.0 else (l.minOfOrNull { it.second } ?: 0.0) * 0.85
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(hauteurDp.dp)
            .then(if (surPointage != null) Modifier.pointerInput(l.size) {
                // A tap maps to its bar by segment width. With width 700 and 7 bars, a tap at
                // x=250 selects index 2.
                detectTapGestures { pt -> val idx = (pt.x / (size.width / maxOf(1, l.size))).toInt(); if (idx in l.indices) surPointage(idx) }
            } else Modifier)
    ) {
        val marge = 18.dp.toPx()
        val hGraphe = size.height - marge
        val largeurSeg = size.width / maxOf(1, l.size)
        val largeurBarre = largeurSeg * 0.62f
        l.forEachIndexed { i, (libelle, v, couleur) ->
            val hauteur = ((v - etendueMin) / (etendueMax - etendueMin)).toFloat().coerceIn(0.02f, 1f) * hGraphe
            val x0 = i * largeurSeg
            val x = x0 + (largeurSeg - largeurBarre) / 2f
            // si une barre est mise en avant, les autres s'effacent un peu
            val couleurEffacee = if (or != null && or != i) couleur.copy(alpha = couleur.alpha * 0.35f) else couleur
            val haut = hGraphe - hauteur
            drawRoundRect(couleurEffacee, Offset(x, haut), Size(largeurBarre, hauteur), cornerRadius = CornerRadius(6f))
            ecrire(appareil, libelle, Offset(x0 + largeurSeg / 2f - 10.dp.toPx(), hGraphe + 2.dp.toPx()), blancsTraces, 10)
            val texte = if (formaterValeur != null) formaterValeur(v) else if (libelle == repere) texteRepere else null
            if (texte != null) {
                ecrire(appareil, texte, Offset(x0 + 2f, haut - 15.dp.toPx()), grisTraces, 10, gras = true)
            }
        }
    }
}
