package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Section content listing each linked name, how it was linked, and a button to act on the link.
private class PertesSectionContent(
    private val liens: List<JSONObject>,
    private val portee: CoroutineScope,
    private val restoId: String,
    private val eState: MutableState<JSONObject?>,
    private val messageState: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A separator precedes every row but the first; an empty list shows only the note below.
        liens.forEachIndexed { i, lien ->
            if (i > 0) SeparateurKP(16)
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the text the leftover width, keeping the button at the row's end.
                Column(Modifier.weight(1f)) {
                    // optString yields an empty string for a missing key, so the row still
                    // renders.
                    Text(
                        "« ${lien.optString("nom")} » → ${lien.optString("ref")}",
                        fontWeight = FontWeight.SemiBold, fontSize = 15.sp
                    )
                    // Only an exact "ia" reads as linked by AI; any other value counts as manual.
                    Text(
                        if (lien.s("par") == "ia") "relié par l'IA" else "relié à la main",
                        color = KP.gris, fontSize = 12.sp
                    )
                }
                // Each button acts on the link object from its own row.
                TextButton(onClick = {
                    pertesViewAct(portee, eState, messageState) { Api.relierLien(restoId, lien) }
                }) { Text("Défaire") }
            }
        }
        Text(
            "Quand l'équipe tape un nom à sa façon, l'IA le relie au bon produit et les pertes sont comptées ensemble.",
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            color = KP.gris, fontSize = 12.sp
        )
    }
}
