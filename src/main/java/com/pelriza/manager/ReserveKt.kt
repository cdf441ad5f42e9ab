package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChronoComptage(m: ReserveModele) {
    val e = m.e
    val jr = e?.o("jour")
    val debut = jr?.o("compteDebut")?.d("at")
    val fin = jr?.o("compte")?.d("at")
    val scope = rememberCoroutineScope()
    BlocKP(null) {
        // Three states: count finished (start and end both set), count running (start only), and
        // not started.
        if (debut != null && fin != null) {
            val duree = texteDuree((fin - debut).toDouble())
            // The name shown is the person who started the count, not the one who ended it.
            val qui = jr?.o("compteDebut")?.s("by").orEmpty()
            val suite = if (qui.isNotEmpty()) " par $qui" else ""
            Text("Comptage fait en $duree$suite", color = Palette.vert, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
        } else if (debut != null) {
            // chrono vivant tant qu'on compte
            var now by remember { mutableStateOf(System.currentTimeMillis()) }
            // Keyed on the start, so the one-second ticker restarts if the start changes and stops
            // once the count ends and this branch leaves composition.
            LaunchedEffect(debut) {
                while (true) {
                    delay(1000)
                    now = System.currentTimeMillis()
                }
            }
            // Clamped at zero so a device clock behind the stored start never shows a negative
            // time; 125000 ms elapsed gives 125 s, shown as 2:05.
            val sec = maxOf(0L, (now - debut.toLong()) / 1000)
            val mm = sec / 60
            val ss = sec % 60
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Timer, null, tint = Palette.bleu)
                Spacer(Modifier.width(8.dp))
                Text("Comptage en cours", color = Palette.bleu, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Minutes never roll into hours: 3725 s shows as 62:05.
                Text("%d:%02d".format(mm, ss), color = Palette.bleu, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
        } else {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BoutonKP("Je commence à compter") {
                    // Runs in this composable's scope, so it is cancelled if the block leaves
                    // composition.
                    scope.launch {
                        demarrerComptage(m)
                    }
                }
                Text("Le chrono mesure le comptage, puis la descente à la réserve : on voit combien de temps prend chaque remplissage.", color = KP.gris, fontSize = 12.sp)
            }
        }
    }
}
