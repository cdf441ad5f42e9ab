/*
 * Shows a single "Nouveau profil" row. Tapping it asks nav to open a ProfilView with r, the full
 * list and a null profile; when nav is null, the tap does nothing.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable
import org.json.JSONObject

class EquipeViewNouveauProfilColumn(
    private val nav: Nav?,
    private val r: JSONObject,
    private val tous: List<JSONObject>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        LigneKP("Nouveau profil", "Prénom, nom, e-mail, puis l'invitation", Icons.Filled.PersonAdd, Palette.bleu, onClick = { nav?.ouvrir("Nouveau profil") { ProfilView(r, tous, null) } })
    }
}
