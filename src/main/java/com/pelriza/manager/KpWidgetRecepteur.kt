package com.pelriza.manager

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Réceptionniste Android : c'est lui que le système appelle pour drawer/mettre à jour. */
class KpWidgetRecepteur : GlanceAppWidgetReceiver() {
    /**
     * This is the only widget instance the receiver hands to the system.
     */
    override val glanceAppWidget: GlanceAppWidget = KpWidget()
}
