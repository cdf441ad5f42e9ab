/*
 * Builds the modules screen as a Compose column body. It picks one of two subscription blocks,
 * adds a command block when a flag is set, and always ends with the module list. Constructor
 * values are passed straight down to the child contents.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Contenu de la vue des modules : abonnement, écran de commande, et la liste des modules.
internal class ModulesViewContent(
    private val pilote: Boolean, private val mods: Map<String, Boolean>, private val r: JSONObject, private val prixApres: Int, private val actifsM: List<String>,
    private val packM: List<String>, private val uri: UriHandler, private val portee: CoroutineScope, private val peutChanger: Boolean, private val rid: String,
    private val modele: ManagerModele, private val avertissement: MutableState<String?>, private val tg: Map<String, Boolean>,
    private val tarifs: MutableState<JSONObject>, private val envoi: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        // When pilote is true, the subscription block gets no pricing data; otherwise it gets the
        // price, the active modules and the pack lists.
        if (pilote) {
            BlocKP("Ton abonnement") { AbonnementPiloteContent() }
        } else {
            BlocKP("Ton abonnement") { AbonnementContent(prixApres, actifsM, packM) }
        }
        // Shown only when mods maps "commande" to true; a missing key or false hides the block.
        if (mods["commande"] == true) BlocKP("Écran de commande") { CommandeContent(r, uri, portee) }
        // The module list is rendered on every path, after the blocks above.
        BlocKP("Modules") {
            ModulesListContent(
                peutChanger, mods, portee, rid, modele, pilote, avertissement, tg
            )
        }
    }
}
