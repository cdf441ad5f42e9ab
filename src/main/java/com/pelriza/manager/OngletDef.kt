/*
 * Immutable tab description holding an identifier, a title and an icon.
 */
package com.pelriza.manager

import androidx.compose.ui.graphics.vector.ImageVector

data class OngletDef(val id: String, val titre: String, val icone: ImageVector)
