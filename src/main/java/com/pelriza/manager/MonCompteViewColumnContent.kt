/*
 * Renders the account-deletion confirmation block: a warning, an e-mail field and a red button.
 * All state lives with the caller through the MutableState parameters, which this composable only
 * reads or writes. Pressing the enabled button launches supprimerCompte in the caller's scope with
 * those same states.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MonCompteViewColumnContent(
    onDeconnecte: () -> Unit,
    scope: CoroutineScope,
    email: MutableState<String>,
    confirmation: MutableState<String>,
    envoi: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Cette action est définitive. Les restaurants dont tu es le seul " +
                "gérant sont supprimés avec toutes leurs données.",
            color = KP.gris, fontSize = 13.sp)
        ChampKP(confirmation.value, { confirmation.value = it },
            "Écris ton adresse e-mail pour confirmer",
            options = KeyboardOptions(keyboardType = KeyboardType.Email))
        BoutonKP(
            if (envoi.value) "Suppression…" else "Supprimer définitivement mon compte",
            Palette.rouge,
            enabled = !envoi.value && email.value.isNotEmpty() &&
                confirmation.value.trim().lowercase() == email.value.lowercase(),
        ) { scope.launch { supprimerCompte(onDeconnecte, envoi, confirmation, message) } }
        MessageErreur(message.value)
    }
}
