/*
 * Renders the monthly planning summary inside a column: a title, a notice when n is zero, a header
 * row, and a value row comparing advised and planned time. When n is positive, a tinted banner
 * shows the remaining margin or the overrun. n switches between the published and unpublished
 * states. Above zero, the advised figure comes from cp and the planned one from pp. At zero, the
 * advised minutes are read from t and the planned column shows a dash. All durations go through
 * hmKomia, and both 80 dp value columns share the fin alignment so headers and figures line up.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.TotalMoisPlanningContent(
    n: Int, cp: Int, pp: Int, fin: TextAlign, nom: String, t: JSONObject
) {
    Text("Planning du mois", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A zero n only adds this message; the header and value rows below still
                    // render, using fallback values.
                    if (n == 0) {
                        Text(
                            "Planning pas encore publié dans Komia.",
                            modifier = Modifier.padding(top = 6.dp),
                            color = KP.gris,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // En-têtes
                    Row {
                        // The weighted spacer takes the same room as the weighted name text below,
                        // so the two 80 dp headers sit directly above their figures.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "Conseillé",
                            modifier = Modifier.width(80.dp),
                            color = KP.gris,
                            fontSize = 11.sp,
                            textAlign = fin
                        )
                        Text(
                            "Planifié",
                            modifier = Modifier.width(80.dp),
                            color = KP.gris,
                            fontSize = 11.sp,
                            textAlign = fin
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(nom, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        // Without planning data, the advised time falls back to minutesConseil
                        // from t, which optInt reads as 0 when the key is absent.
                        Text(
                            hmKomia(if (n > 0) cp else t.optInt("minutesConseil")),
                            modifier = Modifier.width(80.dp),
                            fontWeight = FontWeight.Black,
                            fontSize = 15.sp,
                            textAlign = fin
                        )
                        // Planned time has no fallback: a grey dash is shown until n is positive.
                        Text(
                            if (n > 0) hmKomia(pp) else "—",
                            modifier = Modifier.width(80.dp),
                            fontWeight = FontWeight.Black,
                            fontSize = 15.sp,
                            textAlign = fin,
                            color = if (n == 0) KP.gris else KP.texte
                        )
                    }
                    if (n > 0) {
                        // A positive or zero marge means the planned time fits within the advised
                        // time. For example, cp 600 and pp 540 give 60, shown in green as
                        // remaining margin.
                        val marge = cp - pp
                        val c = if (marge >= 0) Palette.vert else Palette.rouge
                        Row(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(c.copy(alpha = 0.12f))
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                if (marge >= 0) "Marge restante sur le mois" else "Dépassement sur le mois",
                                modifier = Modifier.weight(1f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Label and colour already carry the sign, so only the magnitude is
                            // formatted. For example, cp 480 and pp 540 give hmKomia(60) in red
                            // under the overrun label.
                            Text(
                                hmKomia(kotlin.math.abs(marge)),
                                color = c,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
}
