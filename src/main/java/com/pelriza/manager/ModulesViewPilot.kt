/*
 * Shows a single green status row, built by modulesViewEtat with a verified icon, telling a pilot
 * restaurant that every module is included without subscription or payment.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable

// État « pilote » : tout est offert (extrait de Modules).
object ModulesViewPilot {
    @Composable
    fun ColumnScope.Content() {
        modulesViewEtat(
            "Restaurant pilote : tout est offert",
            "Les modules sont inclus, sans abonnement. Rien à payer, rien à annuler.",
            Icons.Filled.Verified,
            Palette.vert
        )
    }
}
