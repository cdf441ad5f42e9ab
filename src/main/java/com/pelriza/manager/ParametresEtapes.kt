/*
 * Draws the setup steps as rows whose icon and colour follow each step's state. A tap is routed by
 * step id to a matching screen: the cash register, the "attente" settings group, the restaurant
 * information form, or, for any other id, the team screen. States other than the three known ones
 * show a hollow circle in grey.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun ParametresEtapes(
    etapes: List<JSONObject>, nav: Nav?, r: JSONObject, modele: ManagerModele, rm: ReglagesModele, url: String?,
) {
    etapes.forEachIndexed { i, et ->
        if (i > 0) SeparateurKP()
        // A missing state reads as an empty string in org.json and so takes the else branches
        // below.
        val etat = et.optString("etat")
        val icone = when (etat) {
            "fait" -> Icons.Filled.Check
            "en-cours" -> Icons.Filled.Schedule
            "a-verifier" -> Icons.Filled.PriorityHigh
            else -> Icons.Filled.RadioButtonUnchecked
        }
        val couleur = when (etat) {
            "fait" -> Palette.vert
            "en-cours" -> Palette.bleu
            "a-verifier" -> Palette.orange
            else -> KP.gris
        }
        val titre = et.optString("titre")
        val detail = et.optString("detail")
        LigneKP(titre, detail, icone, couleur, onClick = {
            when (et.optString("id")) {
                "caisse" -> nav?.ouvrir("Caisse") { CaisseView(r) }
                "horaires" -> {
                    // Étape « horaires » : ouvre le groupe de réglages « attente »
                    val attente = objets(rm.r?.let { a(it, "groupes") })
                        .firstOrNull { it.optString("id") == "attente" }
                    // If no group has the id "attente", or nav is null, tapping the hours step
                    // does nothing.
                    if (attente != null && nav != null) {
                        val g = attente
                        nav.ouvrir(g.optString("titre")) { GroupeReglagesView(rm, g, url) }
                    }
                }
                "fiche" -> nav?.ouvrir("Informations") { InformationsView(r, modele) }
                else -> nav?.ouvrir("Équipe — ${r.optString("name")}") { EquipeView(r, modele) }
            }
        })
    }
}
