/*
 * Renders a weekly staffing card from a planning JSON object, with one row per day giving forecast
 * revenue, advised time and scheduled time, then a week total and a coloured gap banner. The class
 * keeps the JSON and the text alignment used by every numeric column. invoke is called within a
 * column and first checks for "semaine" and "coutHeure". If either is missing it stops after a
 * grey notice. Day minutes come from tablePlanningMinutesPlan and tablePlanningMinutesConseil, and
 * every duration is formatted through hmKomia.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

// Contenu de la carte « Planning de la semaine » de TablePlanning.
internal class TablePlanningContent(
    private val pl: JSONObject,
    private val fin: TextAlign
) {
    /**
     * Declared as an operator so a caller can invoke the instance directly like a composable
     * function, passing its ColumnScope.
     */
    @Composable
    operator fun invoke(it: ColumnScope) {
                                // ── Komia : temps planifié vs conseillé ─
                                Text("Planning de la semaine", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                val sem = pl.o("semaine")
                                // Both a week block and a non-null hourly cost are required, and
                                // everything below runs only when both exist.
                                if (sem == null || pl.isNull("coutHeure")) {
                                    Text("Pas assez d'heures enregistrées dans Komia pour calculer le coût d'une heure.", fontSize = 13.sp, color = KP.gris)
                                } else {
                                    // The week is asserted to carry a "total" object, so a week
                                    // without it throws here.
                                    val total = sem.o("total")!!
                                    val minPlan = total.optInt("minutesPlan")
                                    // This advised figure, not "minutesConseil" shown in the week
                                    // row, is the one compared against minPlan for the gap banner.
                                    // optInt turns a missing key into 0.
                                    val minConseil = total.optInt("minutesConseilPlanifies")
                                    val jours = sem.a("jours").objets()
                                    // A missing "joursPlanifies" also reads as 0, so the hint
                                    // appears whenever no day is known to be scheduled.
                                    if (total.optInt("joursPlanifies") == 0) {
                                        Text(
                                            "Planning pas encore publié dans Komia : les heures conseillées sont là pour le préparer.",
                                            fontSize = 13.sp, color = KP.gris, modifier = Modifier.padding(top = 6.dp)
                                        )
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    // Entête des colonnes
                                    Row(verticalAlignment = Alignment.Top) {
                                        // The fixed widths of 80, 70 and 70 dp match those in the
                                        // day rows so the columns line up, and weight(1f) gives
                                        // the day label the remaining width.
                                        Text("Jour", fontSize = 11.sp, color = KP.gris, modifier = Modifier.weight(1f))
                                        Text("CA prévu", fontSize = 11.sp, color = KP.gris, textAlign = fin, modifier = Modifier.width(80.dp))
                                        Text("Conseillé", fontSize = 11.sp, color = KP.gris, textAlign = fin, modifier = Modifier.width(70.dp))
                                        Text("Planifié", fontSize = 11.sp, color = KP.gris, textAlign = fin, modifier = Modifier.width(70.dp))
                                    }
                                    for (j in jours) {
                                        // A missing or unparsable date yields null, and the label
                                        // then falls back to the raw string.
                                        val date = try { LocalDate.parse(j.optString("date")) } catch (e: Exception) { null }
                                        // The planned minutes can be null, which is shown below as
                                        // a grey dash.
                                        val pm = tablePlanningMinutesPlan(j)
                                        val cm = tablePlanningMinutesConseil(j)
                                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 4.dp)) {
                                            Text(
                                                if (date != null) fmt(date, "EEE d").replaceFirstChar { c -> c.uppercase() } else j.optString("date"),
                                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                                color = if (j.optBoolean("passe")) KP.gris else KP.texte,
                                                modifier = Modifier.weight(1f)
                                            )
                                            // Closed days show only "fermé" and skip the three
                                            // numeric cells.
                                            if (j.optBoolean("ferme")) {
                                                Text("fermé", fontSize = 13.sp, color = KP.gris)
                                            } else {
                                                // CA prévu : assiette affichée TTC
                                                Text(Math.round(j.optInt("caPrevu") * TVA.facteur).toInt().euros(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = fin, modifier = Modifier.width(80.dp))
                                                Text(cm.hmKomia(), fontSize = 15.sp, fontWeight = FontWeight.Black, textAlign = fin, modifier = Modifier.width(70.dp))
                                                Text(
                                                    pm?.let { it.hmKomia() } ?: "—", fontSize = 15.sp, fontWeight = FontWeight.Black, textAlign = fin,
                                                    color = if (pm == null) KP.gris else KP.texte, modifier = Modifier.width(70.dp)
                                                )
                                            }
                                        }
                                    }
                                    HorizontalDivider(color = KP.trait, modifier = Modifier.padding(vertical = 6.dp))
                                    val joursPlan = total.optInt("joursPlanifies")
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("Semaine", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        // The week row has no revenue cell. Because the weighted
                                        // label absorbs the extra 80 dp, these two 70 dp cells
                                        // still sit under Conseillé and Planifié.
                                        Text(total.optInt("minutesConseil").hmKomia(), fontSize = 15.sp, fontWeight = FontWeight.Black, textAlign = fin, modifier = Modifier.width(70.dp))
                                        // Shows a dash rather than 0:00 when no day is scheduled.
                                        Text(
                                            if (joursPlan > 0) minPlan.hmKomia() else "—", fontSize = 15.sp, fontWeight = FontWeight.Black, textAlign = fin,
                                            color = if (joursPlan == 0) KP.gris else KP.texte, modifier = Modifier.width(70.dp)
                                        )
                                    }

                                    // On n'affiche l'écart global que si au moins
                                    // un jour est planifié dans Komia.
                                    if (joursPlan > 0) {
                                        // Positive means time left and negative means overspend.
                                        // For example, 2400 advised minus 2520 planned gives -120.
                                        val ecart = minConseil - minPlan
                                        // A gap of exactly zero counts as margin and is shown in
                                        // green.
                                        val doree = ecart >= 0
                                        val c = if (doree) Palette.vert else Palette.rouge
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.copy(0.12f)).padding(12.dp)
                                        ) {
                                            Text(
                                                if (doree) "Marge restante sur la semaine" else "Dépassement sur la semaine",
                                                fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                                            )
                                            // The absolute value is shown because the sign is
                                            // already carried by the label and the colour, so -120
                                            // displays as the 120-minute amount in red.
                                            Text(kotlin.math.abs(ecart).hmKomia(), fontSize = 20.sp, fontWeight = FontWeight.Black, color = c)
                                        }
                                    }
                                }
    }
}
