/*
 * Renders one row per notification in the group, with its "libelle" text on the left and a switch
 * on the right. Each switch shows the boolean stored in mesNotifs under that notification's "cle".
 * Toggling a switch launches MajNotifAction in the given scope with rm, the notification and the
 * new value.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// -------------------------------------------------------------------------
// Panneau de détail des notifications pour un groupe donné.
// -------------------------------------------------------------------------
class GroupeNotifsColumnContent(
    private val notifsGroupe: List<JSONObject>,
    private val mesNotifs: JSONObject,
    private val portee: CoroutineScope,
    private val rm: ReglagesModele,
) {
    @Composable
    fun ColumnScope.Content() {
        // A separator is drawn only before rows after the first, so nothing appears above the
        // first row or after the last, and an empty group draws nothing.
        notifsGroupe.forEachIndexed { i, notif ->
            if (i > 0) SeparateurKP(16)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take all the leftover width, which pushes the switch
                // to the row's end.
                Text(
                    notif.optString("libelle"),
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                // optBoolean gives false when mesNotifs lacks the key or holds a non-boolean
                // value, so such notifications show as off.
                InterrupteurKP(
                    checked = mesNotifs.optBoolean(notif.optString("cle")),
                    onChange = { v -> portee.launch { MajNotifAction(rm, notif, v) } }
                )
            }
        }
    }
}
