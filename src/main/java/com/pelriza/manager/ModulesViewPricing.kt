/*
 * Shows two status rows separated by a divider. The first covers the free launch period, and the
 * second gives the monthly price prixApres due after launch, with a line saying what it covers.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.runtime.Composable

// Ce qui sera facturé après le lancement.
class ModulesViewPricing(
    private val prixApres: Int,
    private val actifsM: List<String>,
    private val packM: List<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        modulesViewEtat(
            "Gratuit pendant le lancement",
            "0 € aujourd'hui. Aucun moyen de paiement n'est enregistré : il n'y a rien à annuler.",
            Icons.Filled.CardGiftcard,
            Palette.vert
        )
        SeparateurKP(68)
        modulesViewEtat(
            "Après le lancement : ${prixApres} € par mois",
            when {
                actifsM.isEmpty() -> "Aucun module activé."
                packM.size == 3 -> "Pour les 3 modules (au lieu de 77 €)" +
                    if ("commande" in actifsM) " et l'écran de commande" else ""
                actifsM.size == 1 -> "Pour 1 module"
                else -> "Pour ${actifsM.size} modules"
            } + ", hors taxes. Tu seras prévenu un mois avant, et tu choisiras alors de continuer ou non.",
            Icons.Filled.CalendarMonth,
            Palette.bleu
        )
    }
}
