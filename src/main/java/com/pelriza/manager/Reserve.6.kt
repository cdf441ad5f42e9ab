package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom tab bar: one entry per tab, with an optional badge text per tab id.
@Composable
fun BarreBas(
    onglets: List<OngletDef>,
    actif: String,
    pastilles: Map<String, String> = emptyMap(),
    choisir: (String) -> Unit
) {
    Column {
        HorizontalDivider(color = KP.trait)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(KP.fond)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            for (onglet in onglets) {
                // Tabs are matched by id. If no id equals actif, no tab is highlighted, and
                // duplicate ids all highlight together.
                val estActif = onglet.id == actif
                // weight(1f) splits the row's width equally among all tabs. The 56dp minimum keeps
                // each touch target at least that tall.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (estActif) KP.actifFond else KP.fond)
                        .clickable { choisir(onglet.id) }
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        Icon(
                            onglet.icone,
                            contentDescription = onglet.titre,
                            modifier = Modifier.size(24.dp),
                            tint = if (estActif) KP.texte else KP.gris
                        )
                        // The badge box is aligned to the icon's top-end corner, then shifted 10dp
                        // right and 6dp up, so it overlaps the corner without changing the icon's
                        // size or position.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(10.dp, (-6).dp)
                        ) {
                            // A tab with no entry in pastilles passes an empty string to Pastille.
                            Pastille(pastilles[onglet.id] ?: "")
                        }
                    }
                    // A single line keeps every tab the same height.
                    Text(
                        onglet.titre,
                        color = if (estActif) KP.texte else KP.gris,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
