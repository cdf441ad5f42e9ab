package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// --- Section « suggestions » : les lignes relues par l'IA + boutons. ---
@Composable
internal fun ColumnScope.LivraisonDetailSection(
    suggestions: List<JSONObject>,
    scope: CoroutineScope,
    onChange: () -> Unit,
    restoId: String,
    id: String,
    lState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    copieState: MutableState<Boolean>,
) {
    for (sg in suggestions) {
        // Any type other than "sur_bon" is treated as a possibly forgotten line, which gets the
        // orange label and the "Ajouter la ligne" button.
        val surBon = sg.s("type") == "sur_bon"
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        ) {
            Text(if (surBon) "Il est bien sur le bon" else "Peut-être oublié",
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = if (surBon) Palette.vert else Palette.orange)
            // optString gives an empty string when "designation" is missing.
            val des = sg.optString("designation")
            val q = sg.d("quantite")
            // When q is null, the designation stands alone with no "×" suffix.
            Text(des + (q?.let { " ×${qteTexte(it)}" } ?: ""),
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            val code = sg.s("code")
            if (code != null)
                Text("Réf. $code", color = KP.gris, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BoutonKP(if (surBon) "Oui, il y est" else "Ajouter la ligne",
                    modifier = Modifier.weight(1f), onClick = remember(scope, onChange, restoId, id, sg) { {
                        LivraisonDetailAct(scope, onChange, lState, messageState, copieState) { LivraisonDetailAccept(restoId, id, sg) }
                    } })
                BoutonKP("Ignorer", fond = KP.gris, modifier = Modifier.weight(1f),
                    onClick = remember(scope, onChange, restoId, id, sg) { {
                        LivraisonDetailAct(scope, onChange, lState, messageState, copieState) {
                            // optInt yields 0 if the suggestion has no numeric id.
                            Api.obj("api/livraisons/$restoId/$id/suggestions/${sg.optInt("id")}", "POST",
                                mapOf("action" to "ignorer"))
                        }
                    } })
            }
        }
    }
    // This note is shown once after the loop, even when suggestions is empty.
    Text("L'IA a relu le bon en détail. Vérifie sur le papier avant d'ajouter.",
        color = KP.gris, fontSize = 12.sp,
        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp))
}
