/*
 * Draws the delivery rows one after another, with a separator between neighbours. Tapping a row
 * hands its id to ouvrir, together with the scope and shared states this section holds. After the
 * rows, Bilan summarises all of them, but only when the loaded list is marked for management and
 * at least one row reports problems.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Liste des livraisons, suivie du bilan en mode gestion s'il y a des problèmes.
class LivraisonsListSection(
    private val lignes: List<JSONObject>,
    private val nav: Nav,
    private val restoId: String,
    private val portee: kotlinx.coroutines.CoroutineScope,
    private val listeState: MutableState<JSONObject?>,
    private val messageState: MutableState<String?>,
    private val commandesState: MutableState<JSONObject?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(section: ColumnScope) {
        lignes.forEachIndexed { index, ligne ->
            if (index > 0) SeparateurKP()
            LigneLivraisonResume(ligne) { ouvrir(nav, restoId, portee, listeState, messageState, commandesState, ligne.optString("id")) }
        }
        val liste = listeState.value
        // A missing or null "gestion" flag fails the == true test, so no summary is drawn.
        if (liste != null && liste.b("gestion") == true) {
            // A row without a "problemes" count is treated as zero, so only rows with a count
            // above zero trigger the summary.
            val problemes = lignes.any { (it.i("problemes") ?: 0) > 0 }
            if (problemes) {
                Bilan(lignes)
            }
        }
    }
}
