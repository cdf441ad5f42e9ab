/*
 * Shows the Telegram screen of one restaurant: while its group is not linked, the numbered steps
 * to link one; once linked, the modules that send into the group. On first composition for a
 * restaurant id it fetches the "robot" value, then reloads the model's restaurants so
 * "telegramLie" matches the server. The restaurant is read from the model's list, falling back to
 * the passed object, so a reload switches the screen between the two branches. The coroutine
 * scope, the error message and the copy flag are created here and shared with the child
 * composables, which set them.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Telegram du restaurant [r] : les étapes pour relier un groupe, puis, relié, les modules envoyés dans le groupe. */
@Composable
fun TelegramView(r: JSONObject, modele: ManagerModele) {
    val rid = r.optString("id")
    // Le restaurant tel que le modèle l'a relu (groupe relié, interrupteurs).
    val resto = modele.restos.firstOrNull { it.optString("id") == rid } ?: r
    // The children launch their saves on this scope, so those jobs are cancelled when the view
    // leaves composition.
    val portee = rememberCoroutineScope()
    // Stays null until the fetch below succeeds.
    val robot = remember { mutableStateOf<String?>(null) }
    // Read by TelegramButtonContent to switch the label between « Copier » and « Copié ».
    val copie = remember { mutableStateOf(false) }
    // One error slot for the whole screen: the initial load and the children's saves
    // (toggleTelegram receives a state like this) write here, and it is shown at the top.
    val message = remember { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current
    val ctx = LocalContext.current
    // Keyed on rid, so a different restaurant reruns the load and cancels the previous run.
    LaunchedEffect(rid) {
        try {
            robot.value = Api.obj("api/manager/restaurants/$rid/telegram").s("robot")
            // Runs only if the fetch succeeded; an exception from either call ends in message
            // instead.
            telegramRefreshRoutine(modele)
        } catch (e: Exception) { message.value = e.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        MessageErreur(message.value)
        // Comparing with true makes a null flag count as not linked.
        if (b(resto, "telegramLie") == true) {
            BlocKP { LigneKP("Groupe relié", "Les modules cochés envoient leurs messages dans le groupe.", Icons.Filled.CheckCircle, Palette.vert, false) }
            BlocKP("Envoyer dans le groupe") { TelegramViewModuleList(resto, portee, modele, message) }
        } else {
            // The link steps get the robot, copy flag and model, so a link made there can reach
            // this screen through a reload.
            BlocKP("Relier un groupe") { TelegramColumnContent(portee, modele, robot, uri, resto, ctx, copie).run { Content() } }
        }
    }
}

/** Étape numérotée sur sa propre ligne. */
@Composable
internal fun EtapeT(numero: Int, texte: String) {
    Box(Modifier.fillMaxWidth().padding(16.dp)) { EtapeTexte(numero, texte) }
}

/** Pastille du numéro, puis le texte de l'étape. */
@Composable
internal fun EtapeTexte(numero: Int, texte: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(Palette.telegram), contentAlignment = Alignment.Center) {
            Text("$numero", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        Text(texte, fontSize = 15.sp)
    }
}

@Composable
internal fun TelegramButtonContent(copieState: MutableState<Boolean>) {
    // Depends only on the shared flag, so whoever sets copie changes the label.
    Text(if (copieState.value) "Copié" else "Copier")
}

/** Relit les restaurants du compte : « telegramLie » dit si le groupe a été relié. */
internal suspend fun telegramRefreshRoutine(modele: ManagerModele) = modele.charger()

/**
 * Passes its arguments unchanged to saveTelegramToggle; state is the error slot it may set.
 */
internal suspend fun toggleTelegram(settings: JSONObject, key: String, on: Boolean, modele: ManagerModele, state: MutableState<String?>) =
    saveTelegramToggle(settings, key, on, modele, state)
