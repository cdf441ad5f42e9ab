/*
 * Draws a three-step Compose walkthrough for linking a Telegram group, then a row that starts a
 * re-check of the link. The constructor supplies everything the UI reads or writes: the robot name
 * in robotState, the JSONObject r that the code is read from, and copieState, which is set once
 * the command is copied. Content is an extension on ColumnScope, so callers invoke it inside a
 * Column's content. Clicks only open a URI, call copier, or launch telegramRefreshRoutine on
 * portee, so no slow work runs during composition.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TelegramColumnContent(
        private val portee: CoroutineScope,
        private val modele: ManagerModele,
        private val robotState: MutableState<String?>,
        private val uri: UriHandler,
        private val r: JSONObject,
        private val ctx: Context,
        private val copieState: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.Content() {
        EtapeT(numero = 1, texte = "Dans Telegram, crée un groupe (ou prends celui de l'équipe).")
        SeparateurKP(0)
        Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
        ) {
            EtapeTexte(numero = 2, texte = "Ajoute le robot Kitchen Pulse dans ce groupe.")
            // Reading robotState.value during composition makes this step recompose when the name
            // arrives; while it is null, a grey notice replaces the button.
            val robot = robotState.value
            if (robot == null) {
                Text("Robot Telegram indisponible pour l'instant.", color = KP.gris, fontSize = 13.sp)
            } else {
                BoutonKP(
                        texte = "Ajouter le robot à un groupe",
                        couleur = Palette.telegram,
                        onClick = {
                            uri.openUri("https://t.me/${robot}?startgroup=pelriza")
                        }
                )
            }
        }
        SeparateurKP(0)
        Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
        ) {
            EtapeTexte(numero = 3, texte = "Écris ce message dans le groupe :")
            // When s returns null, step 3 shows only its heading, with no command and no copy
            // button.
            val code = s(r, "telegramCode")
            if (code != null) {
                Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                            "/lier $code",
                            modifier = Modifier.weight(1f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                    )
                    OutlinedButton(
                            onClick = {
                                copier(ctx, "/lier $code")
                                copieState.value = true
                            }
                    ) { TelegramButtonContent(copieState = copieState) }
                }
            }
        }
        SeparateurKP(0)
        // Re-checks whether the group has been linked
        LigneKP(
                titre = "C'est fait : vérifier",
                sousTitre = null,
                icone = Icons.Filled.Refresh,
                couleur = Palette.bleu,
                false,
                onClick = {
                    portee.launch {
                        // Each tap launches a separate coroutine on portee, so rapid taps can run
                        // several refreshes at once, and all of them end when that scope is
                        // cancelled.
                        telegramRefreshRoutine(modele)
                    }
                }
        )
    }
}
