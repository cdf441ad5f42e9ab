/*
 * Hands the whole tab to LivraisonsView, passing only the restoId it was built with.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

/**
 * ═══════════════════════════════════════════════════════════════════
 *  Réserve → Sous-onglet « LIVRAISONS »
 * ═══════════════════════════════════════════════════════════════════
 */
class ReserveLivraisonsSection(private val restoId: String) {

    @Composable
    fun Content() {
        LivraisonsView(restoId)
    }
}
