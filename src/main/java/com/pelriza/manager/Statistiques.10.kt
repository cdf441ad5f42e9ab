package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

@Composable
internal fun CarteHeures(stats: JSONObject, titre: String = "") {
    // optInt gives 0 when "jours" is missing, so the floor of 1 keeps per-day averages from
    // dividing by zero.
    val jours = maxOf(1, stats.optInt("jours")).toDouble()
    val heures = stats.a("heures").objets()
    // This is null when there are no hours; on a tie the first hour with the top "ca" wins.
    val pointe = heures.maxByOrNull { it.optInt("ca") }
    var heureSel by remember { mutableStateOf<Int?>(null) }
    // The floor of 1 keeps hourly shares finite when every "ca" is 0 or the list is empty.
    val totalHeures = maxOf(1, heures.sumOf { it.optInt("ca") })
    Carte {
        carteHeuresContent(titre, stats, pointe, heures, jours, heureSel, totalHeures)
    }
}

@Composable
internal fun CarteCanaux(titre: String, list: List<JSONObject>, sousTitre: String = "") {
    // The total covers every channel, not just the six shown, so the displayed shares can add up
    // to less than 100%.
    val total = maxOf(1, list.sumOf { it.optInt("ca") }).toDouble()
    val top = list.take(6)
    // There is one colour per shown channel, matching take(6).
    val couleurs = listOf(Color(0xFF2A78D6), Color(0xFFEB6834), Color(0xFF1BAF7A), Color(0xFFEDA100), Color(0xFFE87BA4), Color(0xFF6250D6))
    Carte {
        carteCanauxContent(titre, sousTitre, top, total, couleurs)
    }
}

@Composable
fun DirectTous(restos: List<JSONObject>, version: Int) {
    var parResto by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var charge by remember { mutableStateOf(false) }
    // This reloads only when the set of ids or version changes; edits to other restaurant fields
    // don't trigger it.
    LaunchedEffect(restos.map { it.optString("id") }, version) {
        directTousLoad(restos, version, { parResto = it }, { charge = it })
    }
    Carte {
        directTousContent(restos, charge, parResto)
    }
}

/**
 * Tuile "CA en direct" : CA du jour comparé au même jour d'une période précédente
 * (delaiJours : 7 = semaine dernière, 364 = an dernier).
 * N'affiche rien tant que les données ne sont pas chargées.
 */
@Composable
fun CarteDirect(restoId: String, delaiJours: Int = 7, spanName: String? = null) {
    var d by remember { mutableStateOf<JSONObject?>(null) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var annuelAnpe by remember { mutableStateOf<Int?>(null) }
    var histo by remember { mutableStateOf<Map<Int, Pair<Double, Int>>>(emptyMap()) }
    var seuil by remember { mutableStateOf(7.0) }
    var ratio by remember { mutableStateOf(5.0) }

    // spanName is not a key, so changing it alone never reloads.
    LaunchedEffect(restoId, delaiJours) {
        carteDirectLoad(
            restoId, delaiJours, spanName,
            { d = it }, { detail = it }, { seuil = it }, { ratio = it }, { histo = it },
        )
    }
    val labelComp = d?.s("comparaison") ?: "la semaine dernière"
    val sousTitre = when (delaiJours) {
        7 -> "même jour la semaine dernière"
        364 -> "même jour l'an dernier"
        else -> "même jour $labelComp"
    }
    val q = d ?: return

    val moment = q.o("moment")
    // A missing "moment" falls through to the live view.
    if (moment != null && moment.s("etat") != "direct") {
        Carte {
            carteDirectMoment(moment, q, detail)
        }
        return
    }

    val aujourdhui = q.o("aujourdhui")
    val caAujourdhui = aujourdhui?.optInt("ca") ?: 0
    val nCmd = aujourdhui?.optInt("n") ?: 0
    val semaineDerniere = q.o("semaineDerniere")
    val caSemaine = semaineDerniere?.o("memeHeure")?.optInt("ca") ?: 0

    Carte {
        carteDirectDetail(q, moment, caAujourdhui, caSemaine, detail, semaineDerniere, annuelAnpe, sousTitre, histo, seuil, ratio)
    }
}
