/*
 * Shows one of three panels for the reserve, chosen on each recomposition from the JSON in m.suivi
 * and the toutMonte flag: a live timer while an "enCours" entry is present, a done panel when
 * toutMonte is true, or otherwise a start button. The section keeps no state of its own beyond the
 * clock. It only sets the two MutableState flags it is given to true, so the caller owns them and
 * decides what happens next.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Section « chrono de descente » de la réserve.

internal class ReserveServiceSection(
    private val m: ReserveModele,
    private val toutMonte: Boolean,
    private val confirmerFin: MutableState<Boolean>,
    private val demandePrenom: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Tant que quelqu'un « est en bas », on affiche qui, depuis quand,
        // et le bouton « C'est bon, j'ai tout remonté ».
        val suivi = m.suivi
        // optJSONObject yields null when the key is missing or is not an object, so a null suivi
        // also falls through to the toutMonte or start branches.
        val enCours = suivi?.optJSONObject("enCours")
        // The running-timer branch wins over toutMonte: while enCours is present and passes this
        // check, the done panel stays hidden even if everything is up.
        if (enCours != null && enCours.d("debut") != null) {
            // Secondes écoulées depuis le `debut` posé au tap, rafraîchies par le chrono.
            val maintenant = remember { mutableStateOf(System.currentTimeMillis()) }
            // Keyed on debut, so a new start time restarts the loop; leaving this branch cancels
            // the effect, which is the only way the endless loop stops.
            LaunchedEffect(enCours.optLong("debut")) {
                while (true) {
                    maintenant.value = System.currentTimeMillis()
                    // Each write to maintenant triggers a recomposition, which refreshes the
                    // displayed seconds about once a second.
                    delay(1000)
                }
            }
            // Clamped at zero in case the device clock is behind debut; integer division drops
            // milliseconds, e.g. 125,400 ms elapsed gives 125.
            val secondes = kotlin.math.max(0L, (maintenant.value - enCours.optLong("debut")) / 1000)
            Column(
                // Quelqu'un est parti, on confirme à la fin.
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Nom de qui est descendu, « Quelqu'un » à défaut.
                    val nom = enCours.s("par")?.takeIf { it.isNotEmpty() } ?: "Quelqu'un"
                    // weight(1f) lets the name take the spare width and pushes the timer to the
                    // row's end.
                    Text(
                        "$nom est en bas",
                        Modifier.weight(1f),
                        Palette.bleu,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Minutes are not capped at 60: 125 s shows "2:05", 3700 s shows "61:40".
                    Text(
                        "%d:%02d".format(secondes / 60, secondes % 60),
                        color = Palette.bleu,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Text(
                    "Coche « Monté » pour chaque produit remonté, puis « C'est bon, j'ai tout remonté ».",
                    color = KP.gris,
                    fontSize = 13.sp
                )
                BoutonKP("C'est bon, j'ai tout remonté", Palette.vert) { confirmerFin.value = true }
            }
        } else if (toutMonte) {
            // Tout est remonté : il ne reste qu'à confirmer la fin.
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null content description marks the icon as decorative, since the text
                    // beside it carries the meaning.
                    Icon(Icons.Filled.Verified, null, tint = Palette.vert)
                    Spacer(Modifier.width(8.dp))
                    Text("Tout est monté", color = Palette.vert, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Same action as the timer panel's button, so the end can be confirmed from either
                // state.
                BoutonKP("C'est bon, j'ai tout remonté", Palette.vert) { confirmerFin.value = true }
            }
        } else {
            // Qui descend ? On démarre le chrono — nommé au tap.
            Column(
                // Là où on déclenche la descente.
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only raises demandePrenom; the timer panel appears once suivi carries an enCours
                // entry with a debut, which this button does not write.
                BoutonKP("Je descends") { demandePrenom.value = true }
                Text(
                    "Indique qui descend : le chrono démarre, et à la fin ce qui a été oublié ou ramené en plus est noté à son nom.",
                    Modifier,
                    KP.gris,
                    fontSize = 12.sp
                )
            }
        }
    }
}
