package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ouvrirCompter(
    scope: CoroutineScope,
    accueil: MutableState<Boolean>,
    onglet: MutableState<String>,
    modele: ReserveModele
) {
    setAccueil(accueil, true)
    setOnglet(onglet, "compter")
    scope.launch { modele.preremplir(false) }
}

private fun lancerChargerJour(
    scope: CoroutineScope,
    modele: ReserveModele,
    cle: String
) {
    scope.launch { modele.chargerJour(cle) }
}

private fun lancerDefinirJusquaFin(
    scope: CoroutineScope,
    modele: ReserveModele,
    jour: String,
    cle: String
) {
    scope.launch { modele.definirJusquaFin(jour, cle) }
}

/** Lundi minuit de la semaine courante, en millisecondes. */
fun debutSemaine(): Double {
    val cal = Calendar.getInstance()
    // Set before DAY_OF_WEEK so that Monday is resolved inside a Monday-first week, whatever the
    // device locale's first day is.
    cal.firstDayOfWeek = Calendar.MONDAY
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    // If the Monday found is still ahead of now, step back one week so the result never lies in
    // the future.
    if (cal.timeInMillis > System.currentTimeMillis()) cal.add(Calendar.WEEK_OF_YEAR, -1)
    return cal.timeInMillis.toDouble()
}

/** Total de broches calcule d'une ligne de groupe, avec la note minimale d'aujourd'hui. */
@Composable
internal fun TotalKebab(modele: ReserveModele, zones: List<JSONObject>, groupeId: String) {
    val broches = zones.filter { s(it, "groupe") == groupeId }
    // Unavailable spits add nothing, and a spit without "kg" counts as 0 kg. Example: qty 3 of a
    // 15 kg spit gives 45.
    val total = broches.sumOf { p -> val e = modele.etat(p); if (e.indispo) 0 else e.qty * (i(p, "kg") ?: 0) }
    // Minimum du jour : reglage kebab global, sinon minimum du groupe pour le jour de service (decale de 5 h).
    val cal = Calendar.getInstance().also { it.timeInMillis = System.currentTimeMillis() - 18_000_000L }
    // DAY_OF_WEEK runs 1 (Sunday) to 7, so the keys go "0" for Sunday through "6" for Saturday.
    val dow = (cal.get(Calendar.DAY_OF_WEEK) - 1).toString()
    val groupe = modele.e?.let { o(it, "fiche") }?.let { o(it, "groupes") }?.let { o(it, groupeId) }
    val kebab = modele.e?.let { o(it, "kebab") }
    // The global kebab minimum wins over the group's. With neither set, min is 0 and the row
    // always shows OK.
    val min = kebab?.let { i(it, "minKg") } ?: groupe?.let { o(it, "minKg") }?.let { i(it, dow) } ?: 0
    val ok = total >= min

    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (ok) Icons.Default.CheckCircle else Icons.Default.Warning, null, Modifier.size(18.dp), tint = if (ok) Palette.vert else Palette.orange)
        Spacer(Modifier.width(8.dp))
        Text(
            "Total " + (groupe?.let { s(it, "nom") } ?: "broches").lowercase() + " : " + total + " kg · minimum aujourd'hui " + min + " kg" + (if (ok) "" else " · il manque " + (min - total) + " kg"),
            color = if (ok) Palette.vert else Palette.orange,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
