/*
 * Renders the settings groups as a column of tappable rows. Each row opens a screen titled with
 * the group's title that shows that group's settings. Each row's icon and colour come from the
 * group's id through the two string extensions below. Any id they do not list gets the gear icon
 * and violet, and several ids share a colour; for example, "attente" and "msg" are both blue. With
 * a null nav, the rows still show but taps do nothing.
 */
package com.pelriza.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONObject

@Composable
internal fun GroupesLignes(groupes: List<JSONObject>, r: JSONObject, nav: Nav?, rid: String?, rm: ReglagesModele?, url: String?) {
    // A divider goes only between rows, never before the first, and an empty list draws nothing.
    groupes.forEachIndexed { i, g ->
        if (i > 0) SeparateurKP()
        // An empty help value is turned into null, so the row gets no blank subtitle.
        LigneKP(g.optString("titre"), s(g, "aide")?.takeIf { it.isNotEmpty() },
            g.optString("id").iconeGroupe(), g.optString("id").couleurOnglet(),
            onClick = { if (nav != null) nav.ouvrir(g.optString("titre")) { GroupeReglagesView(rm, g, url) } })
    }
}

/** Icône d'un groupe (réglages, notifications), nommé comme l'onglet du Service qu'il concerne. */
internal fun String.iconeGroupe(): ImageVector = when (this) {
    "attente" -> Icons.Filled.Timer
    "avis" -> Icons.Filled.Star
    "menage" -> Icons.Filled.Checklist
    "rup" -> Icons.Filled.Warning
    "pertes" -> Icons.Filled.Delete
    "msg" -> Icons.Filled.Forum
    "livraisons" -> Icons.Filled.LocalShipping
    "reserve" -> Icons.Filled.Inventory2
    "ecrans" -> Icons.Filled.Tablet
    else -> Icons.Filled.Settings
}

/** Couleur d'un onglet du Service (et des groupes qui portent son nom). */
internal fun String.couleurOnglet(): Color = when (this) {
    "attente", "msg" -> Palette.bleu
    "avis", "reserve" -> Palette.orange
    "menage" -> Palette.vert
    "rup", "pertes" -> Palette.rouge
    else -> Palette.violet
}
