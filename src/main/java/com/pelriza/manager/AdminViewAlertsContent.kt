/*
 * Renders a list of alert JSON objects inside the caller's column. An empty list yields one grey
 * placeholder; otherwise each of the first 15 alerts becomes a padded block with the message above
 * a grey metadata line.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Lists up to 15 alerts: message, then restaurant · kind · date.
internal class AdminViewAlertsContent(
    private val alerts: List<JSONObject>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // No early return is needed, because on an empty list the loop below draws nothing.
        if (alerts.isEmpty()) {
            Text(
                "Aucune",
                Modifier.padding(16.dp),
                color = KP.gris
            )
        }
        alerts.take(15).forEachIndexed { index, a ->
            if (index > 0) SeparateurKP(16)
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(
                    s(a, "message") ?: "?",
                    fontSize = 13.sp,
                    maxLines = 3
                )
                Text(
                    listOfNotNull(
                        s(a, "restaurant"),
                        s(a, "kind"),
                        s(a, "at")?.take(16)?.replace("T", " ")
                    ).joinToString(" · "),
                    color = KP.gris,
                    fontSize = 11.sp
                )
            }
        }
    }
}
