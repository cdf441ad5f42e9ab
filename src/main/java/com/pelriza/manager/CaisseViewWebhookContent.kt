/*
 * Renders the webhook address in monospace, a button that hands it with the context to copier, and
 * a grey instruction paragraph. They are stacked in a padded column with 8 dp between items.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows the webhook address with a copy button and setup instructions.
internal class CaisseViewWebhookContent(
    private val webhookUrl: String,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
            Text(webhookUrl, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // The lambda is the button's onClick, and this call is the only place the context is
            // used.
            OutlinedButton({ copier(context, webhookUrl) }) { Text("Copier") }
            // The instructions are fixed text and do not depend on webhookUrl.
            Text(
                "Zelty donne les ventes à la clôture du soir. " +
                        "Pour les voir en direct : Zelty → Paramètres → Webhooks → " +
                        "ajoute cette adresse pour les commandes. À faire une seule fois.",
                color = KP.gris, fontSize = 12.sp
            )
        }
    }
}
