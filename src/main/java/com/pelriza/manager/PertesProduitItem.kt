/*
 * Renders one clickable tile per entry of the event's "produits" array inside a flow row. The
 * class holds no state of its own: it only passes the caller's shared states to ouvrir. Clicking a
 * tile calls ouvrir with those states and the product's name, unit and step. The tile shows the
 * name and the step text.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

import org.json.JSONObject

/** Une tuile cliquable par produit de l'événement (nom et pas) ; un clic appelle ouvrir avec ce produit. */
internal class PertesProduitItem(
    private val ev: JSONObject,
    private val unite: MutableState<String>,
    private val quantite: MutableDoubleState,
    private val texteQuantite: MutableState<String>,
    private val saisie: MutableState<String>,
    private val recherche: MutableState<String>,
    private val pasProduit: MutableState<Pair<String, Double>?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Render() {
        // Each element is a JSONObject read with opt getters. A missing "nom" or "unite" gives an
        // empty string, and a missing or non-numeric "pas" gives 1.0.
        objets(ev.jsonArray("produits")).forEach { produit ->
            val onClick = remember(produit) {
                {
                    ouvrir(
                        unite, quantite, texteQuantite, saisie, recherche, pasProduit,
                        produit.optString("nom"), produit.optString("unite"), produit.optDouble("pas", 1.0)
                    )
                }
            }
            Column(
                Modifier.widthIn(min = 140.dp).clip(RoundedCornerShape(14.dp))
                    .background(KP.actifFond)
                    .clickable(onClick = onClick)
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(produit.optString("nom"), fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // With pas 0.5 and unite "kg", this reads "par", then texteQ(0.5), then "kg".
                Text("par ${texteQ(produit.optDouble("pas", 1.0))} ${produit.optString("unite")}",
                    color = KP.gris, fontSize = 12.sp)
            }
        }
    }
}
