/*
 * Defines a fixed set of Compose colours as named constants in one shared object, so screens refer
 * to them by name rather than repeating ARGB literals; each one is fully opaque.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.Color

/** Couleurs “inox poli” du manager. */
object Inox {
    val fond    = Color(0xFF15171A)
    val carte   = Color(0xFF1D2024)
    val carte2  = Color(0xFF272B30)
    val trait   = Color(0xFF33383E)
    val encre   = Color(0xFFF4F5F7)
    val pale    = Color(0xFFA7ADB5)
    val ok      = Color(0xFF34C759)
    val bleu    = Color(0xFF5AC8FA)
    val orange  = Color(0xFFFF9F0A)
    val rouge   = Color(0xFFFF453A)
    val caseVide = Color(0xFF2C2E33)
    val barre    = Color(0xFF3A3A3C)
}
