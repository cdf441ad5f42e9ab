package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Section d'une photo de liste : lecture en cours par l'IA, ou tâches lues
// avec la possibilité de les voir ou d'ignorer la photo.
internal class PertesMenageSection(
    private val av: JSONObject,
    private val portee: CoroutineScope,
    private val restoId: String,
    private val lueState: MutableState<List<JSONObject>>,
    private val lueIdState: MutableState<String?>,
    private val mState: MutableState<JSONObject>
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        // Only the exact status "lecture" shows the spinner; any other status, or a missing one,
        // falls through to the read tasks.
        if (s(av, "statut") == "lecture") {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text("L'IA lit ta liste papier… Tu peux quitter l'écran : tu seras prévenu.", fontSize = 14.sp)
            }
        } else {
            // The count and the list opened on tap are both read from "taches" each time, so they
            // always match; the tap also stores the photo id, which may be null.
            LigneKP(objets(a(av, "taches")).size.toString() + " tâches lues sur ta photo : voir et ajouter", null,
                icone = Icons.Filled.DocumentScanner, couleur = Palette.bleu,
                onClick = { lueState.value = objets(a(av, "taches")); lueIdState.value = s(av, "id") })
            SeparateurKP()
            // A photo without an id makes this tap do nothing; otherwise traitee runs with that id
            // in portee.
            LigneKP("Ignorer cette photo", null, icone = Icons.Filled.Delete, couleur = Palette.rouge, false,
                onClick = {
                    val id = s(av, "id") ?: return@LigneKP
                    traitee(portee, restoId, mState, id)
                })
        }
    }
}
