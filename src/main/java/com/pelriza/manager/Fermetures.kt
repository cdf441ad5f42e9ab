/*
 * Decides whether the restaurant is closed on a given date, and provides the Compose tab that
 * edits those closures. Closures live in one JSON object with a "semaine" array of weekday names
 * and a "dates" array of objects holding "date" and "motif". estFerme only reads this object.
 * FermeturesView loads it for each rid, displays it, and sends every change as a full replacement
 * of one of the two arrays. The view's load and update helpers write into the same two
 * MutableState holders, so the screen redraws from whatever they store.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

//   0 = lundi … 6 = dimanche.

/**
 * Le restaurant est-il fermé ce jour (fermeture hebdo ou exceptionnelle) ?
 */
fun estFerme(f: JSONObject?, d: LocalDate): Boolean {
    // A null object means no closures are known, so every day counts as open.
    if (f == null) return false
    val dates = f.jsonArray("dates").objets()
    // Exceptional dates are checked first. The ISO text of d, such as 2024-12-25, is compared with
    // each entry's "date" string, so an entry matches only when it is stored in that same
    // yyyy-MM-dd form.
    for (x in dates) if (x.optString("date") == d.toString()) return true
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one gives the 0–6
    // index described above; a Wednesday gives index 2.
    return JOURS_SEMAINE[d.dayOfWeek.value - 1] in f.jsonArray("semaine").textes()
}

/**
 * Onglet Fermetures : jours fermés chaque semaine et fermetures exceptionnelles.
 */
@Composable
fun FermeturesView(rid: String) {
    // These holders are kept as objects, not only as delegates, so that chargerFermetures and
    // sendRegler can write the loaded closures or an error message into them.
    val fermState = remember { mutableStateOf<JSONObject?>(null) }
    val erreurState = remember { mutableStateOf<String?>(null) }
    val ferm by fermState
    var erreur by erreurState
    var exDate by remember { mutableStateOf("") }
    var exMotif by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on rid, so the closures are fetched on first composition and fetched again whenever
    // rid changes.
    LaunchedEffect(rid) {
        chargerFermetures(rid, fermState, erreurState)
    }

    // Envoie les nouveaux réglages et remplace les fermetures par la réponse.
    fun regler(body: Map<String, Any>): Job = scope.launch {
        // Clearing the error first hides any message left from an earlier failure while the new
        // request runs.
        erreur = null
        sendRegler(rid, body, fermState, erreurState)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        erreur?.let { MessageErreur(it) }
        // Copying to a local val lets the null check below smart-cast, which the delegated ferm
        // property cannot do.
        val f = ferm
        // While ferm is null, only the error (if any) and a spinner are shown; return@Column skips
        // the rest of the layout.
        if (f == null) { CircularProgressIndicator(); return@Column }
        val semaine = f.jsonArray("semaine").textes()

        BlocKP("Fermé chaque semaine") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Ligne 1 : lundi → jeudi.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first four weekdays fill the top row, and drop(4) below puts the
                    // remaining days in the second row. weight(1f) gives every button in a row the
                    // same width.
                    JOURS_SEMAINE.take(4).forEach { j ->
                        GrosBouton(
                            j.replaceFirstChar { it.uppercase() }, Palette.rouge, j in semaine,
                            Modifier.weight(1f)
                        ) {
                            // Tapping a button toggles that day and sends the whole updated weekly
                            // list. For example, with only lundi set, tapping mardi sends lundi
                            // and mardi together.
                            val nv = if (j in semaine) semaine - j else semaine + j
                            regler(mapOf("semaine" to nv))
                        }
                    }
                }
                // Ligne 2 : vendredi → dimanche.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    JOURS_SEMAINE.drop(4).forEach { j ->
                        GrosBouton(
                            j.replaceFirstChar { it.uppercase() }, Palette.rouge, j in semaine,
                            Modifier.weight(1f)
                        ) {
                            val nv = if (j in semaine) semaine - j else semaine + j
                            regler(mapOf("semaine" to nv))
                        }
                    }
                }
                Text(
                    "Le cumul des heures d'ouverture est rattrapé automatiquement côté serveur.",
                    style = MaterialTheme.typography.bodySmall, color = KP.gris
                )
            }
        }

        BlocKP("Fermetures exceptionnelles") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val dates = f.jsonArray("dates").objets()
                if (dates.isEmpty()) {
                    Text("Aucune fermeture exceptionnelle.",
                        style = MaterialTheme.typography.bodySmall, color = KP.gris)
                } else for (fx in dates) {
                    Row(
                        Modifier.fillMaxWidth()
                            .background(KP.fond, RoundedCornerShape(12.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The stored date string is parsed back into a LocalDate so that court
                            // can format it for display.
                            Text(court(LocalDate.parse(fx.optString("date"))), fontWeight = FontWeight.SemiBold)
                            val motif = fx.optString("motif")
                            if (motif.isNotBlank())
                                Text(motif, style = MaterialTheme.typography.bodySmall, color = KP.gris)
                        }
                        Spacer(Modifier.width(6.dp))
                        // The cross sends the full dates list minus every entry with this row's
                        // date, so removing a date also removes any duplicate entries for it.
                        Box(
                            Modifier.background(Palette.rouge.copy(alpha = 0.15f), CircleShape)
                                .clickable { regler(mapOf("dates" to f.jsonArray("dates")
                                    .objets().filterNot { it.optString("date") == fx.optString("date") })) }
                                .padding(6.dp), contentAlignment = Alignment.Center
                        ) { Text("✕", color = Palette.rouge, fontWeight = FontWeight.Bold) }
                    }
                }
                // Ajout.
                Text("Ajouter une fermeture", fontWeight = FontWeight.SemiBold)
                BasicTextField(value = exDate, onValueChange = { exDate = it },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
                            // The placeholder is drawn only while the field is empty, and the
                            // inner text field is drawn on top of it.
                            if (exDate.isEmpty()) Text("Date (AAAA-MM-JJ)", color = KP.gris)
                            inner()
                        }
                    })
                BasicTextField(value = exMotif, onValueChange = { exMotif = it },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
                            if (exMotif.isEmpty()) Text("Motif (ex. Concert, Jour férié…)", color = KP.gris)
                            inner()
                        }
                    })
                // The button is enabled only when the text has the four-two-two digit layout, as
                // in 2024-06-21.
                BoutonKP("＋ Faire de cette date une fermeture",
                    enabled = exDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
                    // Any existing entry for the same date is dropped before the new one is
                    // appended. Adding 2024-06-21 twice therefore leaves a single entry with the
                    // latest motif, which is trimmed and may be empty.
                    val d = exDate
                    regler(mapOf("dates" to (f.jsonArray("dates").objets().filterNot {
                        it.optString("date") == d
                    } + mapOf("date" to d, "motif" to exMotif.trim()))))
                }
            }
        }
    }
}
