package com.pelriza.manager

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Statistiques d'activité de la cantine : on présente des volumes, sans notes
// ni classements.

private const val EQUIPE_AUTRES = "Autres"

// Noms des jours, indexés de 1 (dimanche) à 7 (samedi).
private val joursFR = arrayOf("", "dimanche", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi")

/** Repas par équipe pour un rid : période Semaine | Mois et navigation par décalage. */
@Composable
fun RepasEquipeView(rid: String) {
    // Libellé d'un service : les noms si pris, sinon « personne » ; sans ligne, « pas de réponse ».
    fun service(label: String, ligne: JSONObject?): String {
        // A missing slot means no answer, which differs from pris = false, meaning nobody.
        if (ligne == null) return "$label : pas de réponse"
        // optBoolean gives false when "pris" is absent, so that case reads as « personne ».
        return if (ligne.optBoolean("pris")) "$label : ${textes(a(ligne, "noms")).joinToString(", ")}"
        else "$label : personne"
    }

    // ─ État + chargement ───────────────────────────────────────────────────────────
    // periode/offset : la période affichée et son décalage (0 = période courante,
    // négatif = passé). result/err : la réponse chargée ou le message d'erreur.
    var periode by remember { mutableStateOf("semaine") }
    var offset by remember { mutableStateOf(0) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Rechargement au changement de période/décalage.
    LaunchedEffect(periode, offset) {
        // Both are cleared first so a stale result or error from the previous period never shows
        // while the new one loads. A key change cancels the previous run, so a late reply cannot
        // overwrite the newer period.
        result = null; err = null
        val w = detailMasseBornes(jourServiceStat(), periode == "semaine", offset)
        // The rid is URL-encoded so its characters cannot break the query string. A failed request
        // and a reply without "repasEquipeView" both end as the same error.
        val obj = try { Api.obj("api/manager/restaurants/${Uri.encode(rid)}/repas-equipe?du=${w.first}&au=${w.second}") } catch (e: Exception) { null }?.optJSONObject("repasEquipeView")
        if (obj == null) err = "Lecture impossible." else result = obj
    }

    // ─ Corps ────────────────────────────────────────────────────────────────────────
    val r = result
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The offset counts in units of the period, so switching resets it to 0. Otherwise three
        // weeks back would become three months back.
        Segments(listOf("semaine" to "Semaine", "mois" to "Mois"), periode) {
            periode = it; offset = 0
        }
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // Going back has no lower bound.
            IconButton(onClick = { offset = offset - 1 }) { Text("‹") }
            // Le titre vient de la réponse chargée ; tant qu'elle manque, rien.
            Text(r?.optString("titre").orEmpty(), fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            // Pas de navigation au-delà de la période courante.
            IconButton(onClick = { offset = offset + 1 }, enabled = offset < 0) { Text("›") }
        }
        err?.let { MessageErreur(it) }
        // The spinner shows only while nothing has arrived and no error is set. After a failure
        // the message stands alone.
        if (r == null) { if (err == null) CircularProgressIndicator() }
        else {
            BlocKP(null) {
                Text(r.optString("resume"), style = MaterialTheme.typography.bodyMedium)
            }
            val personnes = objets(a(r, "personnes"))
            // With an empty list the whole block is left out, not shown empty.
            if (personnes.isNotEmpty()) BlocKP("Par personne") {
                personnes.forEach { p ->
                    Text(p.optString("nom"), style = MaterialTheme.typography.bodyMedium)
                }
            }
            BlocKP("Jour par jour") { RepasEquipeViewJours(r, ::service) }
        }
    }
}
