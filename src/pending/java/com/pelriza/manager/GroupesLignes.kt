package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun GroupesLignes(groupes: List<JSONObject>, r: JSONObject, nav: Nav?, rid: String?, rm: ReglagesModele?, url: String?) {
    groupes.forEachIndexed { i, g ->
        if (i > 0) SeparateurKP()
        // An empty "aide" is passed as null, the same as a missing one.
        LigneKP(g.optString("titre"), s(g, "aide")?.takeIf { it.isNotEmpty() },
            g.optString("id").iconeGroupe(), g.optString("id").couleurOnglet(),
            onClick = { if (nav != null) nav.ouvrir(g.optString("titre")) { GroupeReglagesView(rm, g, url) } })
    }
}
