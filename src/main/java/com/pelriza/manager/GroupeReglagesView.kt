package com.pelriza.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Un groupe de réglages du restaurant : son aide, une ligne par réglage (liste « reglages » du groupe) puis
 *  ses notifications, chacun enregistré dès qu'on le touche. */
@Composable
fun GroupeReglagesView(rm: ReglagesModele?, g: JSONObject, url: String?) {
    rm ?: return
    val portee = rememberCoroutineScope()
    val nav = LocalNav.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        s(g, "aide")?.let { Text(it, Modifier.padding(horizontal = 4.dp), color = KP.gris, fontSize = 14.sp) }
        BlocKP {
            GroupeReglagesColumnContent(g.optBoolean("modifiable", true), objets(a(g, "reglages")), rm, portee, nav)(this)
        }
        // Ouvert avec l'adresse de la tablette (lignes Réglages, étapes), le groupe mène à ses références.
        if (url != null) BlocKP { GroupeReglagesLigne(nav, url) }
        // Les notifications du même nom que le groupe, chacune avec sa bascule.
        val notifs = objets(a(rm.r, "notifs")).filter { it.optString("groupe") == g.optString("id") }
        if (notifs.isNotEmpty()) BlocKP("Notifications") {
            GroupeNotifsColumnContent(notifs, rm.r?.o("mesNotifs") ?: JSONObject(), portee, rm).run { Content() }
        }
        MessageErreur(rm.message)
    }
}

/** Ligne d'un réglage : libellé et aide à gauche, son contrôle à droite. */
@Composable
internal fun Rangee(item: JSONObject, controle: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.optString("libelle"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            s(item, "aide")?.let { Text(it, color = KP.gris, fontSize = 13.sp) }
        }
        controle()
    }
}

/** L'heure d'un réglage ; la toucher ouvre le choix de l'heure. */
@Composable
internal fun ReglageHeureContent(valeurs: JSONObject, cle: String, montrer: MutableState<Boolean>) {
    Text(
        valeurs.optString(cle).ifEmpty { "--:--" },
        Modifier.clip(RoundedCornerShape(10.dp)).clickable { montrer.value = true }.padding(8.dp),
        color = Palette.bleu, fontSize = 17.sp, fontWeight = FontWeight.Bold
    )
}

/** Choix d'une heure (« HH:mm », sur 24 h) ; « OK » la rend puis ferme. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoixHeure(heure: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val (hh, mm) = heure.split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
    val etat = rememberTimePickerState(hh, mm, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { TimePicker(etat) },
        confirmButton = {
            TextButton({ onPick("%02d:%02d".format(etat.hour, etat.minute)); onDismiss() }) { Text("OK") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } }
    )
}
