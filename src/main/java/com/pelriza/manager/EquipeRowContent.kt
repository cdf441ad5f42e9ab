/*
 * Renders team members as rows sorted by role, with dividers between them. Each row shows a
 * role-coloured initial badge, the member's name and a status line built from role, activation
 * state and either screen, rights count or email. Whether a row can be edited is decided by
 * comparing the member with the cached own email and with current's role. Only editable rows react
 * to taps; a tap hands nav the member's email and a builder for OuvrirCompteContent, which
 * receives all and rid unchanged.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

class EquipeRowContent(
    private val list: List<JSONObject>,
    private val current: JSONObject,
    private val nav: Nav?,
    private val all: List<JSONObject>,
    private val rid: String,
) {
    @Composable
    operator fun invoke() {
        // Sorts alphabetically by role string; sortedBy is stable, so members sharing a role keep
        // their order from list.
        val trie = list.sortedBy { it.optString("role") }
        // The index check puts a separator between rows, never before the first one.
        trie.forEachIndexed { i, m ->
            if (i > 0) SeparateurKP()
            // Lowercased like the member email below, so the own-account check ignores case.
            val moiEmail = Api.meEnCache()?.optString("email")?.lowercase() ?: ""
            // Own account is never editable; managers and gerants can only be opened by a manager.
            val modifiable = (m.optString("email").lowercase() != moiEmail) &&
                (m.optString("role") != "manager" || s(current, "role") == "manager") &&
                (m.optString("role") != "gerant" || s(current, "role") == "manager")
            // optBoolean yields false when enAttente is absent, so no prefix is added then.
            val attente = if (m.optBoolean("enAttente")) "Pas encore activé · " else ""
            val roleLigne = when (m.optString("role")) {
                "resto" -> {
                    // Any ecran value other than "cuisine" is shown as "devant".
                    val ecran = if (s(m, "ecran") == "cuisine") "cuisine" else "devant"
                    "Tablette · écran $ecran"
                }
                "equipier" -> {
                    // Counts entries in droits and treats a missing array as zero, so 3 entries
                    // give "3 droit(s)".
                    val n = (a(m, "droits")?.length() ?: 0)
                    val droits = if (n == 0) "aucun droit" else "$n droit(s)"
                    "Équipier · $droits · ${m.optString("email")}"
                }
                else -> "${titreRole(m.optString("role"))} · ${m.optString("email")}"
            }
            // A disabled clickable leaves non-editable rows inert, and a null nav also makes a tap
            // do nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable(enabled = modifiable) {
                        nav?.ouvrir(m.optString("email")) {
                            OuvrirCompteContent(current, all, m, rid)()
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(couleurRole(m.optString("role")).copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = prenom(m.optString("email")).take(1),
                        color = couleurRole(m.optString("role")),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Weight 1f gives the text column the leftover width, which pushes the arrow to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // The name falls back from nomComplet to prenom to a value derived from the
                    // email.
                    Text(
                        text = s(m, "nomComplet") ?: s(m, "prenom") ?: prenom(m.optString("email")),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = attente + roleLigne,
                        fontSize = 13.sp,
                        color = KP.gris,
                        maxLines = 1,
                    )
                }
                // Shown under the same condition as clickable, so the arrow marks exactly the rows
                // that open.
                if (modifiable) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = KP.gris,
                    )
                }
            }
        }
    }
}
