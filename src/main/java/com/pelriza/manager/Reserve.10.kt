package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.floor
import org.json.JSONObject


/** Libellé d'une durée (en ms) : moins de 60 s → « XX s », sinon « XX min » / « Xh » / « XhYY min ». */
fun texteDuree(ms: Double): String {
    // Negative input clamps to 0 and the seconds are truncated, not rounded: 59 999 → "59 s", 5
    // 400 000 → 90 min → "1h30 min", 3 600 000 → "1h".
    val s = floor(maxOf(ms, 0.0) / 1000.0).toInt()
    if (s < 60) return "$s s"
    val m = s / 60
    if (m < 60) return "$m min"
    val h = m / 60
    val rm = m % 60
    // Leftover minutes are padded to two digits, so 65 min gives "1h05 min".
    return if (rm == 0) "${h}h" else "${h}h${"%02d".format(rm)} min"
}

/** Tuile compacte libellé + valeur. */
@Composable
private fun TuileRemp(
    label: String,
    valeur: String,
    couleur: Color,
    mod: Modifier,
    fond: Color = Color.Unspecified
) {
    // An unspecified fond falls back to KP.fond.
    Column(
        mod.clip(RoundedCornerShape(10.dp)).background(if (fond == Color.Unspecified) KP.fond else fond)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Each text is held to a single line, so a long value is cut with an ellipsis instead of
        // wrapping inside the narrow tile.
        Text(
            label, color = KP.gris, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
        )
        Text(
            valeur, color = couleur, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
        )
    }
}

/**
 * Carte « Remplissage de la réserve » du récapitulatif : sélecteur de période,
 * chiffres clés, détail par personne et fiche détaillée en plein écran.
 */
@Composable
fun StatsRemplissageCarte(url: String) {
    // These values must stay in step with the string keys passed to Segments, which are read back
    // with toInt().
    var periode by remember { mutableStateOf(1) }     // 0 semaine · 1 mois · 2 mois dernier
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var ouvert by remember { mutableStateOf<JSONObject?>(null) }

    // The effect restarts when url or periode changes, cancelling the load still running. stats is
    // not reset, so the old figures stay until the new ones arrive and the spinner only shows on
    // the first load.
    LaunchedEffect(url, periode) {
        // Date du jour décalée de 5 h. Période : semaine du lundi à aujourd'hui,
        // mois courant du 1er à aujourd'hui, ou le mois précédent entier.
        val d = LocalDateTime.now().minusHours(5).toLocalDate()
        val du: LocalDate
        val au: LocalDate
        when (periode) {
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). On a Wednesday (3) this steps
            // back 2 days to Monday.
            0 -> { du = d.minusDays((d.dayOfWeek.value - 1).toLong()); au = d }
            // Taking the day before the 1st of the current month gives the true last day of the
            // previous month. From any day in March, du is 1 February and au is 28 or 29 February.
            2 -> { du = d.withDayOfMonth(1).minusMonths(1); val fin = du.plusMonths(1).minusDays(1); au = fin }
            else -> { du = d.withDayOfMonth(1); au = d }
        }
        // The cancellation is rethrown so that a superseded load is not swallowed by the generic
        // catch. Any other error leaves the previous figures unchanged.
        try {
            // LocalDate prints as yyyy-MM-dd, which is the form sent in du and au.
            val reponse = Api.tabletteLire(url, "reserve/stats.json?du=$du&au=$au")
            stats = JSONObject(reponse).o("stats")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { stats = stats }
    }

    val duree: (Double?) -> String = { ms -> ms?.let { texteDuree(it) } ?: "—" }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(KP.carte).padding(16.dp),
    ) {
        Text("Remplissage de la réserve", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Every key must parse as an Int because of it.toInt().
        Segments(
            listOf("0" to "Semaine", "1" to "Ce mois", "2" to "Mois dernier"),
            periode.toString(),
        ) { periode = it.toInt() }
        Spacer(Modifier.height(12.dp))
        val s = stats
        if (s == null) {
            CircularProgressIndicator(Modifier.size(22.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
        } else {
            val pct = s.i("sansOubli")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TuileRemp("Remplissages", s.optInt("fois").toString(), KP.texte, Modifier.weight(1f))
                TuileRemp("Temps moyen", duree(s.d("tempsMoyen")), KP.texte, Modifier.weight(1f))
                // A missing rate shows a dash in grey. Otherwise 80 and above is green, 60 to 79
                // is orange, and below 60 is red.
                TuileRemp(
                    "Sans oubli",
                    pct?.let { "$it %" } ?: "—",
                    when { pct == null -> KP.gris; pct >= 80 -> Palette.vert; pct >= 60 -> Palette.orange; else -> Palette.rouge },
                    Modifier.weight(1f)
                )
            }
            val cm = s.d("comptageMoyen"); val dm = s.d("descenteMoyenne")
            // The line is shown only if at least one of the two averages exists. The one that is
            // missing prints as a dash.
            if (cm != null || dm != null) {
                Text("Comptage ${duree(cm)} · descente ${duree(dm)} en moyenne", modifier = Modifier.padding(top = 8.dp), color = KP.gris, fontSize = 13.sp)
            }
            val equipe = s.a("equipe").objets()
            Spacer(Modifier.height(10.dp))
            if (equipe.isEmpty()) {
                Text("Aucun remplissage validé sur cette période.", color = KP.gris, fontSize = 14.sp)
            } else {
                // En-tête sur les mêmes largeurs fixes que les lignes.
                Row(Modifier.padding(horizontal = 12.dp)) {
                    Spacer(Modifier.weight(1f))
                    // These widths must match the cells of each row (44, 64, 56 dp), or the
                    // headings drift out of line.
                    listOf("Fois" to 44, "Temps" to 64, "Oublis" to 56).forEach { (t, w) ->
                        Text(t, modifier = Modifier.width(w.dp), color = KP.gris, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                    }
                    // Matches the 14 dp chevron at the end of each row.
                    Spacer(Modifier.width(14.dp))
                }
                equipe.forEach { p ->
                    val o = p.optInt("oublis")
                    Row(
                        Modifier.padding(top = 6.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(KP.fond)
                            .clickable { ouvert = p }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(p.optString("par"), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
                        Text(p.optInt("fois").toString(), modifier = Modifier.width(44.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(duree(p.d("tempsMoyen")), modifier = Modifier.width(64.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // Zero oublis shows green; any other count shows orange.
                        Text(o.toString(), modifier = Modifier.width(56.dp), textAlign = TextAlign.End, fontWeight = FontWeight.Black, fontSize = 15.sp, color = if (o == 0) Palette.vert else Palette.orange)
                        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(14.dp), tint = KP.gris)
                    }
                }
            }
        }
    }
    // Détail d'une personne : modale plein écran ; les tuiles prennent le fond carte.
    val o = ouvert
    if (o != null) {
        // Turning off the platform default width lets the dialog fill the screen. Both the dismiss
        // action and Fermer clear ouvert.
        Dialog(onDismissRequest = { ouvert = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(KP.fond).systemBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(o.optString("par"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    TextButton(onClick = { ouvert = null }) { Text("Fermer") }
                }
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val pct = o.i("sansOubli")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TuileRemp("Remplissages", o.optInt("fois").toString(), KP.texte, Modifier.weight(1f), KP.carte)
                        TuileRemp("Temps moyen", duree(o.d("tempsMoyen")), KP.texte, Modifier.weight(1f), KP.carte)
                        TuileRemp("Sans oubli", pct?.let { "$it %" } ?: "—", KP.texte, Modifier.weight(1f), KP.carte)
                    }
                    // Unlike the card, this line is always shown, even when both averages are
                    // missing.
                    Text("Comptage ${duree(o.d("comptageMoyen"))} · descente ${duree(o.d("descenteMoyenne"))} en moyenne", color = KP.gris, fontSize = 13.sp)
                    Text("Chaque remplissage", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 4.dp))
                    o.a("detail").objets().forEach { d ->
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(KP.carte).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                // debut is read as epoch milliseconds in the device time zone.
                                // Locale.FRANCE gives French day and month names.
                                Text(SimpleDateFormat("EEEE d MMM HH:mm", Locale.FRANCE).format(Date(d.optLong("debut"))), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                Text(duree(d.d("total")), fontWeight = FontWeight.Black, fontSize = 15.sp)
                            }
                            // The comptage part is dropped when absent, while descente always
                            // appears, with a dash if missing. The "s" is added only above 1, so 0
                            // and 1 stay singular.
                            val d2 = listOfNotNull(
                                d.d("comptage")?.let { "comptage ${duree(it)}" },
                                "descente ${duree(d.d("descente"))}",
                                "${d.optInt("produits")} produit${if (d.optInt("produits") > 1) "s" else ""}",
                            ).joinToString(" · ")
                            Text(d2, color = KP.gris, fontSize = 13.sp)
                            // Shown only when texte is present. It is orange if there is at least
                            // one oubli, green otherwise.
                            d.s("texte")?.let { Text(it, color = if (d.optInt("oublis") > 0) Palette.orange else Palette.vert, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}
