/*
 * Holds a kind string together with its displayed title, icon and colour.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Etiq(val kind: String, val titre: String, val icone: ImageVector, val couleur: Color)
