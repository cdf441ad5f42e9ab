package com.pelriza.manager

import androidx.compose.ui.graphics.Color

/**
 * Defaults describe an idle chrono: a dash, zero minutes, no fill and no alert.
 */
data class EtatChrono(
    val occupe: Boolean = false,
    val valeur: String = "—",
    val titre: String = "",
    val verdict: String = "",
    val sous: String = "",
    val minutes: Double = 0.0,
    val couleur: Color = Inox.ok,
    val remplissage: Float = 0f,
    val alerte: Int = 0,
    val ouvertureImminente: Boolean = false,
)
