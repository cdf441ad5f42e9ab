/*
 * Shows the tablet settings panel and carries out the logout it offers. Confirmer keeps an open
 * flag that starts true and passes it to the private panel. Cancel and logout both set the flag to
 * false, and an effect then calls fermer. Each sound switch writes through Sons and bumps a local
 * counter so that its row is rebuilt. Logout runs deconnexionTablette in the caller's scope, which
 * logs out through Api, resets the theme flag and calls the callback on the main thread.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Panneau « Réglages de la tablette » : sons actifs/muets et déconnexion.
@Composable
private fun TabletteSettingsContent(
    scope: CoroutineScope,
    onDeconnecte: () -> Unit,
    confirmer: MutableState<Boolean>
) {
    Column(Modifier.clip(RoundedCornerShape(22.dp)).background(KP.carte)
        .verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Réglages de la tablette", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Sons", color = KP.gris, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // `key(version)` force la recomposition des interrupteurs après un réglage (Sons est
        // un singleton non observable).
        var version by remember { mutableIntStateOf(0) }
        key(version) {
            for ((cle, libelle) in Sons.LISTE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(libelle, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The lambda receives the new switch state as it, and stores it before bumping
                    // version, so the rebuilt row reads the updated value from Sons.actif.
                    InterrupteurKP(Sons.actif(cle)) { Sons.regler(cle, it); version++ }
                }
            }
        }
        OutlinedButton(onClick = { Sons.test() }, modifier = Modifier.fillMaxWidth()) { Text("🔊  Tester") }
        HorizontalDivider(color = KP.trait)
        BoutonKP("Se déconnecter de cette tablette", Palette.rouge) {
            // Setting the flag to false closes the window through the effect in Confirmer, before
            // the logout has finished.
            confirmer.value = false
            // The coroutine runs in the scope passed in rather than one created by this panel.
            scope.launch { deconnexionTablette(onDeconnecte) }
        }
        // Cancel only lowers the flag; fermer is called later by the effect, not here.
        TextButton(onClick = { confirmer.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Annuler") }
    }
}

/** Les réglages de la tablette (sons, déconnexion), dans la fenêtre ouverte par l'en-tête. */
@Composable
fun Confirmer(portee: CoroutineScope, quandDeconnecte: () -> Unit, fermer: () -> Unit) {
    // The flag survives recompositions and starts at true, so the panel opens visible.
    val ouvert = remember { mutableStateOf(true) }
    // The effect runs again each time the flag changes, so fermer is called only when it becomes
    // false.
    LaunchedEffect(ouvert.value) { if (!ouvert.value) fermer() }
    TabletteSettingsContent(portee, quandDeconnecte, ouvert)
}

/** Déconnecte le compte de la tablette, rend à l'appli son thème, puis retourne à la connexion. */
suspend fun deconnexionTablette(onDeconnecte: () -> Unit) {
    // If this call throws, the theme flag is left unchanged and onDeconnecte is never called.
    Api.deconnexion()
    Apparence.tablette = false
    // The callback is switched to the main dispatcher because the caller may resume this function
    // on any thread.
    withContext(Dispatchers.Main) { onDeconnecte() }
}
