/*
 * Renders the opening-hours settings screen as a Compose column. For each weekday it shows a
 * weekly-closure switch and, when the day is open, midday and evening slot rows whose times can be
 * toggled or picked. Slot edits only change the shared h map and set modifie; nothing is saved
 * until the Enregistrer button launches horairesSauver on the coroutine scope. Weekly and
 * exceptional closures instead go straight through horairesReglerF, and that section appears only
 * once fermetures holds an object. Tapping a time, "Copier sur…" or the add row only writes
 * heurePour, copieDe or calendrier, which this class never reads back.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * All screen state arrives as MutableState, so the owner sees every change made here. h maps a day
 * key to triples of start time, end time and service name ("midi" or "soir").
 */
class HorairesViewColumn(
    private val rm: ReglagesModele,
    private val portee: CoroutineScope,
    private val cle: String,
    private val nav: Nav,
    private val jours: List<Pair<String, String>>,
    private val modifie: MutableState<Boolean>,
    private val h: MutableState<Map<String, List<Triple<String, String, String>>>>,
    private val ok: MutableState<Boolean>,
    private val semaineF: List<String>,
    private val nomsJ: Map<String, String>,
    private val fermetures: MutableState<JSONObject?>,
    private val erreurF: MutableState<String?>,
    private val copieDe: MutableState<String?>,
    private val heurePour: MutableState<Triple<String, String, Boolean>?>,
    private val calendrier: MutableState<Boolean>
) {

    /** Horaires d'ouverture : pour chaque jour, des créneaux midi/soir. */

    @Composable
    fun ColumnScope.Content() {
        Text("L'attente, les courbes et les bilans suivent ces horaires.", Modifier.padding(horizontal = 4.dp), color = KP.gris, fontSize = 14.sp)
        // A null rm.r counts as not automatic, because the comparison with true fails.
        if (rm.r?.optBoolean("horairesAuto") == true) {
            Text(
                "Réglés tout seuls d'après tes ventes des 5 dernières semaines. Vérifie chaque jour, corrige si besoin, puis touche Enregistrer.",
                Modifier.padding(horizontal = 4.dp), color = Palette.orange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // The button stays enabled for automatic hours even with no edit, so they can be confirmed
        // unchanged.
        BoutonKP("Enregistrer", Palette.vert, modifie.value || rm.r?.optBoolean("horairesAuto") == true) {
            portee.launch { horairesSauver(rm, cle, nav, h, modifie, ok) }
        }
        for ((jk, nom) in jours) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A day whose key has no name in nomsJ yields null, which is never in semaineF, so
            // that day shows as open.
            val ferme = nomsJ[jk] in semaineF
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nom, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (fermetures.value != null) {
                    Text("Fermé ", color = if (ferme) Palette.rouge else KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    InterrupteurKP(ferme) { on ->
                        val nm = nomsJ[jk] ?: ""
                        // The new weekly list first drops the day's name, then re-adds it only
                        // when switching on, so it never holds duplicates; for example, semaineF
                        // ["lundi"] with mardi switched on becomes ["lundi", "mardi"].
                        horairesReglerF(
                            portee, rm, fermetures, erreurF,
                            mapOf("semaine" to semaineF.filter { it != nm } + if (on) listOf(nm) else emptyList())
                        )
                    }
                }
                // Copying is offered only from open days.
                if (!ferme) Text("Copier sur…", Modifier.clickable { copieDe.value = jk }.padding(10.dp), color = Palette.bleu, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            if (ferme) Text(
                "Fermé chaque ${nomsJ[jk]} : pas de ménage tiré, pas d'alerte de la borne, et les statistiques ne le comptent pas comme une journée sans vente.",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte).padding(16.dp), color = KP.gris, fontSize = 14.sp
            ) else Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte)) {
                listOf("midi", "soir").forEachIndexed { i, svc ->
                    if (i > 0) SeparateurKP(16)
                    // Only the first slot tagged with this service is shown; if there is none, the
                    // switch is off and the row reads Fermé.
                    val c = h.value[jk]?.firstOrNull { it.third == svc }
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        InterrupteurKP(c != null) { on -> horairesBasculer(jk, svc, h, modifie, on) }
                        Text("  " + if (svc == "midi") "Midi" else "Soir", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        if (c != null) {
                            // The Boolean in heurePour tells which end is being edited: true for
                            // the start time, false for the end time.
                            Text(c.first, Modifier.clickable { heurePour.value = Triple(jk, svc, true) }.padding(8.dp), color = Palette.bleu, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("–", color = KP.gris)
                            Text(c.second, Modifier.clickable { heurePour.value = Triple(jk, svc, false) }.padding(8.dp), color = Palette.bleu, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        } else Text("Fermé", color = KP.gris, fontSize = 15.sp)
                    }
                }
            }
        }
        // ---- Fermetures exceptionnelles ----
        fermetures.value?.let { fp ->
        Text("Fermetures exceptionnelles", Modifier.padding(horizontal = 4.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(KP.carte)) {
            for (d in fp.a("dates").objets()) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An ISO date string becomes a capitalized French long form (weekday, day,
                        // month, year); anything unparsable is shown raw instead of breaking the
                        // list.
                        val date = try {
                            LocalDate.parse(d.optString("date"))
                                .format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRANCE))
                                .replaceFirstChar { it.uppercase() }
                        } catch (e: Exception) { d.optString("date") }
                        Text(date, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        d.s("motif")?.let { Text(it, color = KP.gris, fontSize = 13.sp) }
                    }
                    // The removal request sends the same raw date string that was stored, not the
                    // formatted text.
                    IconButton({ horairesReglerF(portee, rm, fermetures, erreurF, mapOf("retirer" to d.optString("date"))) }) {
                        Icon(Icons.Filled.Delete, null, tint = Palette.rouge)
                    }
                }
                // A separator follows every date, including the last one, so the add row is always
                // set apart from the list.
                SeparateurKP(16)
            }
            LigneKP("Ajouter un jour de fermeture", null, Icons.Filled.EventBusy, Palette.rouge, false) { calendrier.value = true }
        }
        }
        erreurF.value?.let { MessageErreur(it) }
        MessageErreur(rm.message)
    }

    // Activer un service lui donne des horaires par défaut ; le couper retire son créneau.
    private fun horairesBasculer(
        jk: String,
        svc: String,
        h: MutableState<Map<String, List<Triple<String, String, String>>>>,
        modifie: MutableState<Boolean>,
        on: Boolean
    ) {
        // The service's old slot is always dropped first; switching on adds defaults of
        // 11:30–14:30 for midi or 18:30–22:30 for soir, so a day holds at most one slot per
        // service.
        val creneaux = (h.value[jk] ?: emptyList()).filter { it.third != svc } +
            if (on) listOf(Triple(if (svc == "midi") "11:30" else "18:30", if (svc == "midi") "14:30" else "22:30", svc)) else emptyList()
        // Start times are zero-padded "HH:mm", so sorting the text matches clock order and midi
        // comes before soir. Assigning a new map, rather than changing the old one, is what lets
        // Compose see the change.
        h.value = h.value + (jk to creneaux.sortedBy { it.first })
        // This only marks edits as unsaved; they stay in memory until Enregistrer saves them.
        modifie.value = true
    }
}
