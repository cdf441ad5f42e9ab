package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Temporaire : copie de couleurMasse et texteMasse de src/pending/.../Statistiques.3.kt (Statistiques, issue 11),
// que le résumé du ménage automatique appelle. À supprimer dès que Statistiques.3.kt est dans src/main.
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
