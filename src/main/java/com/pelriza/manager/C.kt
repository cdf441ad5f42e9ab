/*
 * Defines a Glance palette in which each ColorProvider pairs a light-theme color with a dark-theme
 * color.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider

internal object C {
    val fond = ColorProvider(Color.White, Color(0xFF1D2024))
    val texte = ColorProvider(Color(0xFF16181C), Color(0xFFF3F4F6))
    val gris = ColorProvider(Color(0xFF6B7079), Color(0xFF9AA0A9))
    /**
     * These raw colors are also reused as the dark variants below, and can be passed to teinte.
     */
    val vertC = Color(0xFF34C759)
    val orangeC = Color(0xFFFF9F0A)
    val rougeC = Color(0xFFF0453A)
    val jauneC = Color(0xFFFABD03)
    val vert = ColorProvider(Color(0xFF1E9E45), vertC)
    val orange = ColorProvider(Color(0xFFE08600), orangeC)
    val rouge = ColorProvider(Color(0xFFD93A30), rougeC)
    val barreAvant = ColorProvider(Color(0x33000000), Color(0x40FFFFFF))

    /**
     * The dark theme gets slightly more opacity, so a = 0.15 gives alpha 0.15 in light and 0.21 in
     * dark.
     */
    fun teinte(c: Color, a: Float) = ColorProvider(c.copy(alpha = a), c.copy(alpha = a + 0.06f))
}
