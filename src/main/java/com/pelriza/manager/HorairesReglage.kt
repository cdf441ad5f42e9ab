package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

private typealias Creneaux = Map<String, List<Triple<String, String, String>>>

/** Les jours comme les horaires et les fermetures les nomment : « lundi » … « dimanche ». */
private val joursHoraires = DayOfWeek.entries.map { it.getDisplayName(TextStyle.FULL, Locale.FRANCE) }

/** Créneaux (début, fin, service) de chaque jour, lus dans le réglage [cle] ({lundi: [{debut, fin, service}]}) ;
 *  un jour absent garde les horaires par défaut, midi 11:30–14:30 et soir 18:30–22:30. */
internal fun horairesDe(valeurs: JSONObject, cle: String): Creneaux = joursHoraires.associateWith { j ->
    valeurs.o(cle)?.a(j)?.objets()?.map { Triple(it.optString("debut"), it.optString("fin"), it.optString("service")) }
        ?: listOf(Triple("11:30", "14:30", "midi"), Triple("18:30", "22:30", "soir"))
}

/** Résumé de la semaine : les créneaux s'ils sont les mêmes chaque jour ouvert, sinon « Selon les jours ». */
internal fun resumeHoraires(h: Creneaux): String {
    val formes = h.values.filter { it.isNotEmpty() }.map { l ->
        l.joinToString(" · ") { "${it.third.replaceFirstChar(Char::uppercase)} ${it.first}–${it.second}" }
    }.distinct()
    return when (formes.size) {
        0 -> "Fermé toute la semaine"
        1 -> formes[0]
        else -> "Selon les jours"
    }
}

/** Enregistre les créneaux de toute la semaine dans le réglage [cle], puis revient au groupe ; après un échec,
 *  l'écran reste ouvert avec ses changements. */
internal suspend fun horairesSauver(
    rm: ReglagesModele, cle: String, nav: Nav, h: MutableState<Creneaux>,
    modifie: MutableState<Boolean>, ok: MutableState<Boolean>
) {
    val v = JSONObject()
    for ((j, l) in h.value) v.put(j, JSONArray(l.map {
        JSONObject().put("debut", it.first).put("fin", it.second).put("service", it.third)
    }))
    rm.maj(cle, v)
    // Après un refus, maj recharge les réglages du serveur : les horaires relus disent si l'envoi a pris.
    ok.value = horairesDe(rm.valeurs(), cle) == h.value
    if (ok.value) { modifie.value = false; nav.retour() }
}

/** Envoie un changement des fermetures du restaurant ([regler]) : la réponse remplace [fermetures]. */
internal fun horairesReglerF(
    portee: CoroutineScope, rm: ReglagesModele, fermetures: MutableState<JSONObject?>,
    erreurF: MutableState<String?>, corps: Map<String, Any>
) = regler(portee, rm.restoId, fermetures, erreurF, corps)

/** « Horaires de service » : les services midi et soir de chaque jour (enregistrés ensemble), les jours fermés
 *  chaque semaine et les fermetures exceptionnelles (enregistrés aussitôt). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HorairesReglageContent(rm: ReglagesModele, cle: String) {
    val nav = LocalNav.current
    val portee = rememberCoroutineScope()
    val jours = joursHoraires.map { it to it.replaceFirstChar(Char::uppercase) }
    val h = remember { mutableStateOf(horairesDe(rm.valeurs(), cle)) }
    val modifie = remember { mutableStateOf(false) }
    val ok = remember { mutableStateOf(false) }
    val fermetures = remember { mutableStateOf<JSONObject?>(null) }
    val erreurF = remember { mutableStateOf<String?>(null) }
    val copieDe = remember { mutableStateOf<String?>(null) }
    val heurePour = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    val calendrier = remember { mutableStateOf(false) }
    LaunchedEffect(rm.restoId) { chargerFermetures(rm.restoId, fermetures, erreurF) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        HorairesViewColumn(
            rm, portee, cle, nav, jours, modifie, h, ok, fermetures.value?.a("semaine").textes(),
            joursHoraires.associateWith { it }, fermetures, erreurF, copieDe, heurePour, calendrier
        ).run { Content() }
    }

    // « Copier sur… » : les créneaux du jour pris remplacent ceux du jour choisi.
    copieDe.value?.let { de ->
        DialogueChoix("Copier le ${de} sur…", jours.filter { it.first != de }.map { (jk, nom) ->
            Choix(nom) { h.value = h.value + (jk to (h.value[de] ?: emptyList())); modifie.value = true }
        }) { copieDe.value = null }
    }
    heurePour.value?.let { (jk, svc, debut) ->
        val c = h.value[jk]?.firstOrNull { it.third == svc }
        ChoixHeure(if (debut) c?.first ?: "" else c?.second ?: "", { heurePour.value = null }) { hh ->
            h.value = h.value + (jk to (h.value[jk] ?: emptyList()).map {
                if (it.third != svc) it else if (debut) it.copy(first = hh) else it.copy(second = hh)
            }.sortedBy { it.first })
            modifie.value = true
        }
    }
    if (calendrier.value) {
        val etat = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { calendrier.value = false },
            confirmButton = {
                TextButton({
                    etat.selectedDateMillis?.let { ms ->
                        val date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        horairesReglerF(portee, rm, fermetures, erreurF, mapOf("ajouter" to mapOf("date" to date)))
                    }
                    calendrier.value = false
                }, enabled = etat.selectedDateMillis != null) { Text("Ajouter") }
            },
            dismissButton = { TextButton({ calendrier.value = false }) { Text("Annuler") } }
        ) { DatePicker(etat) }
    }
}
