package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LigneDescendre(nom: String, qty: Int, monte: Boolean,
    indispo: Boolean, montePar: String?, monter: () -> Unit, basculer: () -> Unit, quantite: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When both flags are set, the grey for "monté" wins over red. Either flag strikes the
            // name through.
            Text(nom, Modifier.weight(1f),
                color = if (monte) KP.gris else if (indispo) Palette.rouge else KP.texte,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textDecoration = if (monte || indispo) TextDecoration.LineThrough else null)
            // The quantity ignores the out-of-stock flag and only greys once the row is up.
            Text("× $qty", color = if (monte) KP.gris else KP.texte, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        // État de la ligne : rupture, ou qui l'a monté.
        if (indispo) Text("EN RUPTURE : plus rien en bas · s'il y en a, touche « Il y en a »", color = Palette.rouge,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
        else if (monte && !montePar.isNullOrEmpty()) Text("monté par $montePar", color = KP.gris, fontSize = 12.sp)

        // Controls wrap onto further lines when the width runs out.
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val couleur = if (monte) KP.gris else Palette.vert
            // Le compteur n'apparaît que tant que la ligne est ni montée ni en rupture.
            if (!monte && !indispo) CompteurKP(qty, onChange = quantite)
            // Hidden while the row is out of stock, so it must be switched back with "Il y en a"
            // before it can be marked as brought up. The same callback serves both "Monté" and
            // "Annuler".
            if (!indispo) Button(onClick = monter, colors = ButtonDefaults.buttonColors(containerColor = couleur),
                modifier = Modifier.heightIn(min = 48.dp)) {
                BigText(if (monte) "Annuler" else "Monté", color = Color.White)
            }
            // Hidden once the row is marked up, so the stock flag cannot change until "Annuler" is
            // pressed.
            if (!monte) OutlinedButton(onClick = basculer, modifier = Modifier.heightIn(min = 48.dp)) {
                BigText(if (indispo) "Il y en a" else "Pas de reste", color = if (indispo) KP.texte else Palette.rouge)
            }
        }
    }
}
