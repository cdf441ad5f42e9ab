package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun LignePeriode(t: String) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Filled.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = KP.gris
        )
        Text(
            text = t,
            color = KP.gris,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** Bouton fléché qui transmet son sens de déplacement à [aller]. */
@Composable
fun FlecheDetail(
    sens: Int,
    actif: Boolean,
    aller: (Int) -> Unit
) {
    // While actif is false the button is disabled, so aller is never called.
    IconButton(onClick = { aller(sens) }, modifier = Modifier.size(40.dp), enabled = actif) {
        // Only a negative sens shows the left arrow; zero shows the right one.
        Icon(
            if (sens < 0) Icons.AutoMirrored.Filled.KeyboardArrowLeft
            else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = if (actif) KP.gris else KP.gris.copy(alpha = 0.35f)
        )
    }
}

/** Position d'une minute du jour sur un axe qui commence à 5 h (5 h = 0), afin que les heures
    d'après minuit se rangent après la soirée. */
private fun ordreJ(m: Int) = (m + 19 * 60) % 1440

/** Formate une minute du jour en heure : « 7 h » ou « 6 h 30 ». */
internal fun hmJ(m: Int): String {
    // The modulo 24 wraps minutes past midnight back onto the clock, so 1530 gives 1 h 30 rather
    // than 25 h 30.
    val hours = m / 60 % 24
    val minutes = m % 60
    // Whole hours drop the minutes ("7 h"); otherwise minutes are zero-padded ("6 h 05"). The
    // fixed locale keeps digits the same whatever the device language.
    return if (minutes == 0) "$hours h" else String.format(Locale.FRANCE, "%d h %02d", hours, minutes)
}
