/*
 * Builds two Compose sections of the housekeeping screen from server JSON. The first handles one
 * list photo: a spinner while its status is "lecture", otherwise a row that writes the photo's
 * read tasks and id into lueState and lueIdState, and a row that passes the id to traitee. The
 * second lays out a draw summary: the number of tasks, an optional projected payroll coloured
 * against an optional target, reasons, planned tasks, the last draw, and a button that launches
 * menageAutoTirer. Both sections only read their JSON and send every change through the
 * MutableState holders and coroutine scope they are given.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Section d'une photo de liste : lecture en cours par l'IA, ou tâches lues
// avec la possibilité de les voir ou d'ignorer la photo.
internal class PertesMenageSection(
    private val av: JSONObject,
    private val portee: CoroutineScope,
    private val restoId: String,
    private val lueState: MutableState<List<JSONObject>>,
    private val lueIdState: MutableState<String?>,
    private val mState: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        // Any other status, including a missing one, takes the else branch and shows the read
        // tasks.
        if (s(av, "statut") == "lecture") {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text("L'IA lit ta liste papier… Tu peux quitter l'écran : tu seras prévenu.", fontSize = 14.sp)
            }
        } else {
            // The count and the click handler each read av's "taches" array separately, the
            // handler only at tap time, so both reflect av's contents at the moment they run.
            LigneKP(objets(a(av, "taches")).size.toString() + " tâches lues sur ta photo : voir et ajouter", null,
                icone = Icons.Filled.DocumentScanner, couleur = Palette.bleu,
                onClick = { lueState.value = objets(a(av, "taches")); lueIdState.value = s(av, "id") })
            SeparateurKP()
            // The tap does nothing when av has no id; otherwise traitee receives the scope, the
            // restaurant id and mState along with that id.
            LigneKP("Ignorer cette photo", null, icone = Icons.Filled.Delete, couleur = Palette.rouge, false,
                onClick = {
                    val id = s(av, "id") ?: return@LigneKP
                    traitee(portee, restoId, mState, id)
                })
        }
    }
}

/**
 * Contenu de la section ménage : nombre de tâches à tirer, masse salariale
 * prévue, raisons, tâches prévues, dernier tirage et bouton de tirage.
 */
internal class MenageAutoTirageSection(
    val summary: JSONObject,
    val lastDraw: JSONObject,
    val taches: List<String>,
    val portee: CoroutineScope,
    val restoId: String,
    val info: MutableState<String?>,
    val dataState: MutableState<JSONObject?>,
    val message: MutableState<String?>
) {
    /**
     * As an extension on ColumnScope it must be called from inside a Column, and every row and
     * text below stacks vertically in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Tâches à tirer", fontSize = 16.sp, modifier = Modifier.weight(1f))
            // optInt yields 0 when "nombre" is missing or not numeric, so the count shows 0 rather
            // than failing.
            Text(summary.optInt("nombre").toString(), fontSize = 22.sp,
                fontWeight = FontWeight.Black)
        }
        // Ligne affichée seulement si le serveur fournit la masse salariale prévue
        if (!summary.isNull("msPrevue")) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text("Masse salariale prévue", modifier = Modifier.weight(1f))
                // isNull is true for both a missing key and a JSON null, so couleurMasse receives
                // null instead of the NaN that optDouble would return.
                val cible = if (summary.isNull("cible")) null else summary.optDouble("cible")
                val couleur = couleurMasse(summary.optDouble("msPrevue"), cible)
                // If "msPrevue" is present but not numeric, optDouble gives NaN and that value
                // reaches both couleurMasse and texteMasse.
                Text(texteMasse(summary.optDouble("msPrevue")), color = couleur)
            }
        }
        textes(a(summary, "raisons")).forEach {
            Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = KP.gris, fontSize = 13.sp) }
        objets(a(summary, "prevues")).forEach {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text(it.optString("tache"), color = Palette.vert,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Text(it.optString("raison"), color = KP.gris,
                    fontSize = 12.sp) } }
        val dernierJSON = o(lastDraw, "dernier")
        // The chain yields null if "dernier" or its "taches" is absent, which hides the whole
        // last-draw line below.
        val dernierTaches = dernierJSON?.let { a(it, "taches") }?.let { textes(it) }
        if (dernierTaches != null && s(lastDraw, "dernierJour") != null) {
            // An empty task list still shows the line, with "aucune tâche" after the date.
            Text("Dernier tirage (${s(lastDraw, "dernierJour")}) : " +
                    (if (dernierTaches.isEmpty()) "aucune tâche"
                    else dernierTaches.joinToString(", ")),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = KP.gris, fontSize = 13.sp) }
        // Tirage à la demande, possible seulement s'il y a des tâches
        Box(modifier = Modifier.padding(16.dp)) {
            // Enablement depends only on the taches list passed in, not on the "nombre" count
            // shown above.
            BoutonKP("Tirer maintenant", enabled = taches.isNotEmpty()) {
                // A new coroutine on portee runs the draw, which also receives portee and the
                // info, dataState and message holders for its results.
                portee.launch { menageAutoTirer(restoId, info,
                    portee, dataState, message) } }
        }
    }
}
