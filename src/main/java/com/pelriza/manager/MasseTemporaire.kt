package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// TEMPORAIRE (issue 7) : copie de Statistiques.3.kt (issue 11) en attendant qu'elle arrive sur main.
@Composable
fun couleurMasse(risque: Double?, avant: Double?): Color {
    if (risque == null) return KP.gris
    val seuil = avant ?: 25.0
    return when {
        risque <= seuil -> Palette.vert
        risque <= seuil + 5 -> Palette.orange
        else -> Palette.rouge
    }
}

fun texteMasse(masse: Double?): String = masse?.let { String.format("%.1f %%", it).replace(".", ",") } ?: "—"
