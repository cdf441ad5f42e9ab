/*
 * Draws the statistics options pill and its dropdown. The pill's text is built from two labels: a
 * comparison-period label derived from m.periode and an optional channel label derived from
 * m.canal. Tapping the pill sets the remembered expanded flag, which opens the menu. Each menu
 * choice updates in-memory state (comparaison or m.canal), saves it to Api.prefs under
 * "statsComparaison" or "statsCanal", and clears the same flag to close the menu. The period label
 * is passed to the menu so the pill and the menu show the same wording.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider

/** Bouton d'options affichant la période de comparaison et le canal choisis, avec son menu déroulant. */
@Composable
fun StatistiquesViewOptions(
    m: StatsModele,
    refAnnee: Boolean,
    comparaison: MutableState<String>
) {
    val periode = m.periode
    // Any periode other than "jour", "mois" or "semaine" falls back to the three-month label.
    val compLabel: String = when (periode) {
        "jour" -> "la semaine dernière"
        "mois" -> "le mois dernier"
        "semaine" -> "la semaine d'avant"
        else -> "les 3 mois d'avant"
    }
    val choixCanal = m.canal
    // "tout" or any unknown canal gives null, which means no channel suffix and the neutral
    // background and text colours.
    val optLabel: String? = when (choixCanal) {
        "liv" -> "livraison seulement"
        "hors" -> "hors livraison"
        else -> null
    }
    // Remembered so the menu stays open across recompositions until an item or a dismissal sets it
    // back to false.
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (optLabel != null) Palette.bleu.copy(alpha = 0.15f) else KP.carte)
                .clickable { expanded.value = true }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // refAnnee takes priority. Otherwise the French article is merged with "à": "le mois
            // dernier" becomes "comparé au mois dernier", and "les 3 mois d'avant" becomes
            // "comparé aux 3 mois d'avant". "la semaine…" keeps "comparé à la semaine…".
            val compLib: String = if (refAnnee) {
                "comparé à l'an dernier"
            } else if (compLabel.startsWith("le ")) {
                "comparé au " + compLabel.drop(3)
            } else if (compLabel.startsWith("les ")) {
                "comparé aux " + compLabel.drop(4)
            } else {
                "comparé à $compLabel"
            }
            // Empty when no channel filter is active, so the text ends after the comparison label.
            val fRight: String = if (optLabel == null) "" else " · " + optLabel
            Text(
                "Options · " + compLib + fRight,
                color = if (optLabel != null) Palette.bleu else KP.texte,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Text("  ▾", color = KP.gris, fontSize = 13.sp)
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            OptionsMenuContent(m, comparaison, expanded, compLabel)
        }
    }
}

/** Le menu des options : comparer à l'an dernier ou à la période d'avant ; avec de la livraison, le canal. */
@Composable
private fun OptionsMenuContent(m: StatsModele, comparaison: MutableState<String>, expanded: MutableState<Boolean>, compLabel: String) {
    // Shared by every item: it persists the choice with an asynchronous apply() and closes the
    // menu.
    fun choisir(cle: String, valeur: String) { Api.prefs.edit().putString(cle, valeur).apply(); expanded.value = false }
    DropdownMenuItem({ Text((if (comparaison.value == "an") "✓ " else "") + "Comparer à l'an dernier") },
        { comparaison.value = "an"; choisir("statsComparaison", "an") })
    // The check test is "not an", so exactly one of the two comparison items shows ✓.
    DropdownMenuItem({ Text((if (comparaison.value != "an") "✓ " else "") + "Comparer à $compLabel") },
        { comparaison.value = "periode"; choisir("statsComparaison", "periode") })
    // The channel section also appears when a non-default canal is already active, so "tout" can
    // still be chosen even without delivery data.
    if (m.aLivraison || m.canal != "tout") {
        HorizontalDivider()
        listOf("tout" to "Toutes les ventes", "liv" to "Livraison seulement", "hors" to "Hors livraison").forEach { (cle, libelle) ->
            DropdownMenuItem({ Text((if (m.canal == cle) "✓ " else "") + libelle) }, { m.canal = cle; choisir("statsCanal", cle) })
        }
    }
}
