package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

// First and last day of the week (or month) shifted by `decalage` periods from `ref`.
internal fun detailMasseBornes(ref: LocalDate, semaine: Boolean, decalage: Int): Pair<LocalDate, LocalDate> {
    val debut: LocalDate
    val fin: LocalDate
    if (semaine) {
        // dayOfWeek.value is 1 for Monday, so weeks start on Monday; a Wednesday goes back 2 days.
        debut = ref.minusDays((ref.dayOfWeek.value - 1).toLong()).plusWeeks(decalage.toLong())
        fin = debut.plusDays(6L)
    } else {
        // Moving to day 1 before adding months keeps a 31st from being clamped into a shorter
        // month and shifting the range.
        debut = ref.withDayOfMonth(1).plusMonths(decalage.toLong())
        // Last day of the month whatever its length, e.g. 29 for a leap February.
        fin = debut.plusMonths(1L).minusDays(1L)
    }
    return debut to fin
}

// Moves the displayed period by `delta`, staying between -60 and `max`, and clears the selection.
internal fun detailMasseAller(
    decalage: Int,
    periode: String?,
    max: Int,
    dateSel: MutableState<LocalDate?>,
    indexSel: MutableState<Int?>,
    delta: Int
) {
    val cible = decalage + delta
    // Both bounds are inclusive; with no period loaded nothing moves.
    if (periode != null && cible <= max && cible >= -60) {
        Vibre.choix()
        dateSel.value = null
        indexSel.value = null
        NavMasse.decalage = cible
    }
}

/**
 * Returns null for an absent or JSON-null key, so a missing value is not mistaken for 0.
 */
private fun detailMasseDbl(json: JSONObject?, cle: String): Double? =
    if (json != null && json.has(cle) && !json.isNull(cle)) json.optDouble(cle) else null

// Formats a number of minutes as hours and minutes, e.g. 90 -> "1h30", -60 -> "-1h".
fun hmKomia(m: Int): String {
    val abs = Math.abs(m)
    val signe = if (m < 0) "-" else ""
    val heures = abs / 60
    val minutes = abs % 60
    // Minutes are zero-padded and dropped when zero, e.g. 65 -> "1h05", 120 -> "2h".
    val reste = if (minutes != 0) String.format(Locale.FRANCE, "%02d", minutes) else ""
    return signe + heures + "h" + reste
}

@Composable
fun TablePlanning(pl: JSONObject) {
    Carte {
        Column {
            Text(texte = "DÉTAIL" + " " + pl.optString("mois"), gras = true, couleur = Couleurs.Or)
            pl.optJSONArray("detailStatsJour")?.let { jours ->
                repeat(jours.length()) { idx ->
                    val j = jours.getJSONObject(idx)
                    val brut = j.optString("date")
                    // A date that fails to parse is shown as received.
                    val j0 = runCatching { LocalDate.parse(brut).format(ParDate.JOUR_COURT) }.getOrDefault(brut)
                    if (idx > 0) Diviseur(mod = Modifier.padding(vertical = 4.dp))
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(texte = j0, gras = true, mod = Modifier.weight(3f))
                        Text(texte = hmKomia(tablePlanningMinutesPlan(j) ?: tablePlanningMinutesConseil(j)), gras = true, couleur = Couleurs.Or, mod = Modifier.weight(2f), alignementTexte = TextAlign.End)
                    }
                    j.optJSONArray("membres")?.let { membres ->
                        repeat(membres.length()) { ii ->
                            val m = membres.getJSONObject(ii)
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).padding(start = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(texte = m.optString("prenom"), couleur = Couleurs.Texte, mod = Modifier.weight(3f))
                                Text(texte = hmKomia(tablePlanningMinutesPlan(m) ?: tablePlanningMinutesConseil(m)), couleur = Couleurs.Secondaire, mod = Modifier.weight(2f), alignementTexte = TextAlign.End)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hours are rounded to whole minutes, e.g. 1.25 -> 75. With neither field present, optDouble gives
 * NaN, which Math.round turns into 0.
 */
private fun tablePlanningMinutesConseil(json: JSONObject): Int =
    if (json.has("minutesConseil")) json.optInt("minutesConseil") else Math.round(json.optDouble("heuresConseil") * 60).toInt()

private fun tablePlanningMinutesPlan(json: JSONObject): Int? =
    when {
        // A missing or null "minutesPlan" falls through to "heuresPlan". isNull is also true for
        // an absent key, so with neither field the result is null and callers show the advised
        // value instead.
        !json.isNull("minutesPlan") && json.has("minutesPlan") -> json.optInt("minutesPlan")
        json.isNull("heuresPlan") -> null
        else -> Math.round(json.optDouble("heuresPlan") * 60).toInt()
    }

@Composable
fun TotalMoisPlanning(t: JSONObject, nom: String) {
    val joursPlanifies = t.optInt("joursPlanifies")
    val minutesPlan = t.optInt("minutesPlan")
    val minutesConseil = t.optInt("minutesConseilPlanifies")
    Carte {
        Column {
            Text(texte = "TOTAL" + " " + nom, gras = true)
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(texte = "Jours planifiés :", couleur = Couleurs.Secondaire, mod = Modifier.weight(1f))
                Text(texte = joursPlanifies.toString(), gras = true)
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(texte = "Total :", couleur = Couleurs.Secondaire, mod = Modifier.weight(1f))
                // A plan of zero or less shows the advised total instead.
                Text(texte = hmKomia(minutesPlan.takeIf { it > 0 } ?: minutesConseil), gras = true, couleur = Couleurs.Or)
            }
        }
    }
}
