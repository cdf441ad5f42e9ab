/*
 * Renders each loss record as one row in the surrounding column: product, time and author on the
 * left, and quantity plus cost or a missing-data label on the right, followed by link and delete
 * buttons. Flags in ev decide whether prices and the link button appear. The link button only
 * writes relierDe and rechercheLien for the caller to react to. Deletion is handed to act, which
 * runs the request in portee and reports through e and message.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.PertesListContent(
    pertes: List<JSONObject>,
    ev: JSONObject,
    portee: CoroutineScope,
    restoId: String,
    relierDe: MutableState<String?>,
    rechercheLien: MutableState<String>,
    e: MutableState<JSONObject?>,
    message: MutableState<String?>,
    // Local action helper of PertesView (runs the request and updates e / message)
    act: (CoroutineScope, MutableState<JSONObject?>, MutableState<String?>, suspend () -> JSONObject) -> Unit
) {
        // The index is used only so a separator is drawn before every row except the first.
        pertes.forEachIndexed { i, r ->
                if (i > 0) SeparateurKP(16)
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives this column all leftover width, so the quantity column and
                    // buttons keep their natural size and stay right-aligned.
                    Column(Modifier.weight(1f)) {
                        Text(
                            r.optString("produit"),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 15.sp
                        )
                        // "at" is read as epoch milliseconds; a missing key gives 0, the epoch
                        // instant, formatted in the device's default time zone.
                        val heure = SimpleDateFormat(
                            "HH:mm",
                            Locale.FRANCE
                        ).format(Date(r.optLong("at")))
                        // When s yields null the author part is empty, so the line shows "14:05"
                        // alone rather than "14:05 · name".
                        val par = s(r, "par")
                        val parthr = if (par != null) " · " + par else ""
                        Text(heure + parthr, color = KP.gris, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            "${texteQ(r.optDouble("quantite"))} ${r.optString("unite")}",
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                        // Prix/manque : affichés seulement si l'équipe voit les prix.
                        if (ev.optBoolean("voitPrix")) {
                            // A null or absent cout picks a label from manque: "prix" gives "sans
                            // prix", and any other value, including none, gives "poids à
                            // indiquer".
                            val prix = if (r.isNull("cout")) (
                                    if (s(
                                            r,
                                            "manque"
                                        ) == "prix"
                                    ) "sans prix" else "poids à indiquer"
                                    ) else euros(r.optDouble("cout"))
                            // Orange marks rows whose cost is unknown, matching the label choice
                            // above.
                            val couleur = if (r.isNull("cout")) Palette.orange else KP.gris
                            Text(prix, color = couleur, fontSize = 12.sp)
                        }
                    }
                    // Relier ce produit à une fiche (si la modification est permise).
                    if (ev.optBoolean("peutModifier")) {
                        // Clicking sends no request; it sets this product as the link source and
                        // clears the search text, leaving the linking flow to code that observes
                        // these states.
                        IconButton(
                            onClick = {
                                val nom = r.optString("produit")
                                relierDe.value = nom
                                rechercheLien.value = ""
                            }) {
                            Icon(Icons.Outlined.Link, "Relier à la fiche de recette")
                        }
                    }
                    // optInt returns 0 for a missing id, which then appears in the DELETE path;
                    // the request lambda is suspend and only runs inside act.
                    IconButton(onClick = {
                        act(
                            portee,
                            e,
                            message
                        ) { Api.obj("api/equipe/$restoId/pertes/${r.optInt("id")}", "DELETE") }
                    }) { Icon(Icons.Outlined.Delete, "Supprimer") }
                }
        }
}
