/*
 * Defines a Glance home-screen widget whose content is built from data loaded through
 * chargerWidget and then handed to Contenu; Exact size mode lays it out at the widget's actual
 * size.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

/** Le widget lui-même : 3 tailles, composable Glance (sous-ensemble de Compose). */
class KpWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The data is loaded before provideContent, so the composable gets a finished snapshot
        // rather than loading while it composes.
        val donnees = chargerWidget(context)
        provideContent { Contenu(donnees) }
    }

    companion object {
        // Tailles de base.
        val PETIT = DpSize(110.dp, 110.dp)
        val MOYEN = DpSize(250.dp, 110.dp)
        val GRAND = DpSize(250.dp, 250.dp)
    }
}
