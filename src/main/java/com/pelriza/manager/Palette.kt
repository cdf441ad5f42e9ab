/*
 * Holds fixed semantic colours, colours that switch on KP.sombre, and two helpers that map a delay
 * against thresholds to red, orange or green.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Couleurs sémantiques (délais, services, états) */
object Palette {
    val vert = Color(0xFF33C759)
    val orange = Color(0xFFFF9E0A)
    val rouge = Color(0xFFF0453B)
    val bleu = Color(0xFF406BFF)
    val violet = Color(0xFF8C6BF2)
    val telegram = Color(0xFF29A1DE)
    /**
     * These getters are composable and pick the colour from KP.sombre on every read, so they can
     * only be called during composition.
     */
    val midi: Color @Composable get() = if (KP.sombre) Color(0xFF3987E5) else Color(0xFF2A78D6)
    val soir: Color @Composable get() = if (KP.sombre) Color(0xFFD55181) else Color(0xFFE87BA4)
    val grisFonce: Color @Composable get() = if (KP.sombre) Color(0xFF6B6B6B) else Color(0xFF999999)
    val grisClair: Color @Composable get() = if (KP.sombre) Color(0xFF474747) else Color(0xFFCCCCCC)

    /** Couleur d'un délais : rouge hors contrat, orange en alerte, vert sinon */
    fun attente(min: Double, objectif: Double, orange: Double): Color = when {
        // Checked before orange, so reaching objectif wins: min 10, objectif 10, orange 7 gives
        // rouge.
        min >= objectif -> Palette.rouge
        min >= orange -> Palette.orange
        else -> Palette.vert
    }

    /** Délai moyen : arrondi à 1 décimale */
    fun moyenneAttente(min: Double, objectif: Double, orange: Double): Color {
        // Rounds before a strict test, so only red or green can result: 5.04 becomes 5.0, which
        // with objectif 5 stays vert.
        val a = Math.round(min * 10) / 10.0
        return if (a > objectif) Palette.rouge else Palette.vert
    }
}
