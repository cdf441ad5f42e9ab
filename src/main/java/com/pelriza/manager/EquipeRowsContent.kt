/*
 * Builds a composable lambda, run inside a Column, that draws one tappable row per entry of
 * enCours, with SeparateurKP between rows but not before the first. Each row shows an initial
 * avatar, the full name and a status line. Tapping a row opens EquipeDetailContent for that entry
 * through nav, titled with the full name, and does nothing when nav is null.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Lignes des membres en cours d'invitation : avatar + nom + statut.
// Un appui ouvre la fiche du membre.
fun EquipeRowsContent(
    nav: Nav?,
    r: JSONObject,
    tous: List<JSONObject>,
    enCours: List<JSONObject>,
): @Composable ColumnScope.() -> Unit = {
    enCours.forEachIndexed { idx, e ->
        if (idx > 0) SeparateurKP()
        // A single statut value picks both the message and its colour: "invite" and "accepte" get
        // their own message, and any other value, empty included, gets the last one.
        val statut = e.optString("statut")
        // Missing fields read as empty strings, so a prenom of "Léa" with no nom gives "Léa " with
        // a trailing space; the same string titles the screen opened on tap.
        val nomComplet = e.optString("prenom") + " " + e.optString("nom")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable { nav?.ouvrir(nomComplet, EquipeDetailContent(r, tous, e)) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(KP.gris.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) on an empty prenom yields "", so the circle is then left blank.
                Text(
                    e.optString("prenom").take(1).uppercase(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = KP.gris,
                )
            }
            // weight(1f) gives the text all the width left over, which keeps the arrow on the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    nomComplet,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    when (statut) {
                        "invite" -> "Invitation envoyée · pas encore acceptée"
                        "accepte" -> "Invitation acceptée · mot de passe à créer"
                        else -> "Pas encore invité · touche pour inviter"
                    },
                    color = if (statut == "cree") Palette.bleu else Palette.orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = KP.gris)
        }
    }
}
