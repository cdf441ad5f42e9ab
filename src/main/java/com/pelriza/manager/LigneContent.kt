/*
 * Draws one labelled value for a Glance widget: a title line and a value line, each held to one
 * line.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Column content of a row: small grey title above the value in the given colour.
class LigneContent(private val titre: String, private val valeur: String, private val couleur: ColorProvider) {
  /**
   * As operator invoke, an instance is called like a function, e.g. ligne(this) inside a Glance
   * Column.
   */
  @Composable
  operator fun invoke(colonne: ColumnScope) {
      androidx.glance.text.Text(
          text = titre,
          maxLines = 1,
          style = TextStyle(
              fontSize = 10.sp,
              color = C.gris,
              fontWeight = FontWeight.Medium
          )
      )
      // Emitted after the title, so it shows below it; only its colour comes from the caller.
      androidx.glance.text.Text(
          text = valeur,
          maxLines = 1,
          style = TextStyle(
              fontSize = 17.sp,
              fontWeight = FontWeight.Bold,
              color = couleur
          )
      )
  }
}
