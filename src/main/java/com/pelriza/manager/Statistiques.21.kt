package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Rang d'une minute dans la journée de service, qui commence à 5 h : le service
// de nuit (après minuit) se range après celui du soir au lieu de repartir à 00 h
// au milieu du graphique.
private fun ordreJ(minutes: Int): Int = (minutes + 1440 - 300) % 1440

/**
 * Maps each slot's start minute to (order count, ca) totals. A null array gives an empty map, and
 * entries that are not objects are skipped.
 */
private fun grouper(pas: Int, arr: JSONArray?): Map<Int, Pair<Int, Int>> {
    val map = HashMap<Int, Pair<Int, Int>>()
    if (arr == null) return map
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        // Integer division floors to the start of the slot. For 754 (12:34), pas 30 gives 750 and
        // pas 60 gives 720.
        val g = (o.optInt("m", 0) / pas) * pas
        val prev = map[g] ?: Pair(0, 0)
        // Several records in one slot add up, and a missing "n" or "ca" counts as 0.
        map[g] = Pair(prev.first + o.optInt("n", 0), prev.second + o.optInt("ca", 0))
    }
    return map
}

/** Une tranche du graphique journée : les deux jeux de valeurs
 *  (la période, et celle d'avant) accrochés au même moment. */
private class Tranche(
    val m: Int,
    val n: Int,
    val ca: Int,
    val nAvant: Int,
    val caAvant: Int,
)

/** Le graphique en barres de la journée (par heure ou demi-heure), en commandes
 *  ou en CA, avec le détail d'une tranche au clic. Rechargé quand le jour change. */
@Composable
fun GraphiqueJournee(rid: String, jour: LocalDate, commandes: Boolean, compteLivraison: Boolean) {
    /**
     * Keyed on jour, so a new day starts empty and in the loading state.
     */
    val page = remember(jour) { mutableStateOf<JSONObject?>(null) }
    val charge = remember(jour) { mutableStateOf(true) }
    val periode = remember { mutableStateOf("journee") } // journee | midi | soir
    /**
     * Keyed on periode as well, because a period change switches pas between 60 and 30 and the
     * stored minute may no longer start a slot.
     */
    val detail = remember(jour, periode.value) { mutableStateOf<Int?>(null) } // minute de la tranche en détail

    /**
     * Restarts when rid or jour changes, and the previous run is cancelled.
     */
    LaunchedEffect(rid, jour) { loadJournee(rid, jour, page, charge) }

    /**
     * Hourly slots for the whole day, half-hour slots for midi and soir.
     */
    val pas = if (periode.value == "journee") 60 else 30
    Segments(
        listOf("journee" to "Toute la journée", "midi" to "Midi", "soir" to "Soir"),
        periode.value,
        { periode.value = it },
    )
    Spacer(Modifier.height(10.dp))

    val p = page.value
    if (p == null) {
        Text(
            if (charge.value) "Chargement…" else "Détail de la journée indisponible.",
            color = KP.gris, modifier = Modifier.padding(vertical = 50.dp),
        )
        return
    }
    /**
     * With no soirA in the response, evening starts at 960 (16:00).
     */
    val soirA = p.optInt("soirA", 960)
    val jourMap = grouper(pas, p.o("jour"))
    val avantMap = grouper(pas, p.o("avant"))
    /**
     * Compares in service-day order, so slots after midnight count as evening. With soirA = 960
     * (rank 660), 00:30 has rank 1170 and counts as soir, while 05:00 has rank 0 and counts as
     * midi.
     */
    val estSoir: (Int) -> Boolean = { m -> ordreJ(m) >= ordreJ(soirA) }

    // Le jeu des tranches = celles qui ont une vente + toute la plage
    // entre la première et la dernière (pour montrer les "trous" => 0).
    val minutes = ((jourMap.keys + avantMap.keys).filter {
        // In "journee" every slot is kept. Otherwise a slot is kept only when its evening status
        // matches the chosen period, so "midi" keeps every non-evening slot.
        periode.value == "journee" || (periode.value == "soir") == estSoir(it)
    }).toMutableSet()
    val minuiteOuverture = 5 * 60 // la journée de service commence à 5 h
    (minutes.minOfOrNull { ordreJ(it) })?.let { debut ->
        (minutes.maxOfOrNull { ordreJ(it) })?.let { fin ->
            var m = debut
            // Turns a service-day rank back into a minute of the day, the inverse of ordreJ. For
            // example, rank 360 + 300 gives 660 (11:00). Keys stay multiples of pas because the
            // 300 offset is a multiple of both 30 and 60.
            while (m <= fin) { minutes.add((m + minuiteOuverture) % 1440); m += pas }
        }
    }

    val tranches = minutes.sortedBy { ordreJ(it) }.map { m ->
        val j = jourMap[m] ?: Pair(0, 0)
        val a = avantMap[m] ?: Pair(0, 0)
        Tranche(m, j.first, j.second, a.first, a.second)
    }

    /**
     * Gap filling only adds slots between an existing first and last, so this is empty only when
     * the filter left nothing.
     */
    if (tranches.isEmpty()) {
        Text(
            "Pas de vente enregistrée " + when (periode.value) {
                "midi" -> "ce midi."
                "soir" -> "ce soir."
                else -> "ce jour-là."
            },
            color = KP.gris, modifier = Modifier.padding(vertical = 50.dp),
        )
        return
    }

    LignePeriode(if (periode.value == "journee") "Heure par heure" else "Demi-heure par demi-heure")
    Spacer(Modifier.height(6.dp))
    /**
     * Null when the selected minute is not among the current tranches, which hides the panel.
     */
    val indexDetail = detail.value?.let { m -> tranches.indexOfFirst { it.m == m }.takeIf { it >= 0 } }
    BarresSimples(
        items = tranches.mapIndexed { i, t ->
            // Au-delà de 12 tranches, on n'affiche l'heure que sur
            // une sur deux pour ne pas saturer l'axe.
            val label = if (tranches.size > 12 && i % 2 != 0) "" else hmJ(t.m)
            // ca is divided by 100 for the bar height, while the order count is used as is.
            Triple(label, if (commandes) t.n.toDouble() else t.ca / 100.0,
                if (estSoir(t.m)) Palette.soir else Palette.midi)
        },
        height = 180,
        selection = indexDetail,
        onSelect = { i -> detail.value = if (i == null) null else tranches[i].m },
    )
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Carre(Palette.midi, "Midi")
        Carre(Palette.soir, "Soir")
    }

    // Panneau du détail de la tranche sélectionnée.
    indexDetail?.let { i ->
        val t = tranches[i]
        Column(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(KP.fond)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // En-tête : flèche gauche / label / flèche droite + croix
            Row(verticalAlignment = Alignment.CenterVertically) {
                FlecheDetail(
                    sens = -1, visible = i > 0,
                    onClick = { d -> detail.value = tranches.getOrNull(i + d)?.m },
                )
                // The end is the last minute of the slot. For 12:00 with pas 30 it shows 12:29.
                Text(
                    "Entre ${hmJ(t.m)} et ${hmJ(t.m + pas - 1)}",
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                FlecheDetail(
                    sens = 1, visible = i + 1 < tranches.size,
                    onClick = { d -> detail.value = tranches.getOrNull(i + d)?.m },
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.Cancel, "Fermer le détail",
                    Modifier.clickable { detail.value = null }, tint = KP.gris,
                )
            }
            Row {
                Chiffre(label = "Commandes", valeur = "${t.n}", modifier = Modifier.weight(1f),
                    variationTitre = "sem. d'avant : ${t.nAvant}")
                Chiffre(label = "CA", valeur = euros(t.ca), modifier = Modifier.weight(1f),
                    variationTitre = "sem. d'avant : ${euros(t.caAvant)}")
                // Integer division truncates, so 2550 / 4 gives 637. The n > 0 check avoids
                // dividing by zero.
                Chiffre(label = "Panier", valeur = if (t.n > 0) euros(t.ca / t.n) else "—",
                    modifier = Modifier.weight(1f))
            }
        }
    }

    if (compteLivraison) {
        Text(
            "Ce graphique compte toutes les ventes, livraison comprise.",
            color = KP.gris, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Une flèche de navigation du panneau détail — opacité réduite
 *  (20 %) quand aucune tranche ne se trouve dans cette direction. */
@Composable
private fun FlecheDetail(sens: Int, visible: Boolean, onClick: (Int) -> Unit) {
    val ic = if (sens < 0) Icons.AutoMirrored.Filled.KeyboardArrowLeft
             else Icons.AutoMirrored.Filled.KeyboardArrowRight
    Icon(
        ic, if (sens < 0) "Précédent" else "Suivant",
        Modifier
            .size(20.dp)
            .alpha(if (visible) 1f else 0.2f)
            .clip(RoundedCornerShape(99.dp))
            .clickable(enabled = visible) { onClick(sens) }
            .padding(2.dp),
        tint = KP.texte,
    )
}

@Composable
private fun LignePeriode(libelle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(libelle, color = KP.gris, fontSize = 12.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Palette.midi))
        Text("  Midi   ", color = KP.gris, fontSize = 12.sp)
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Palette.soir))
        Text("  Soir", color = KP.gris, fontSize = 12.sp)
    }
}

@Composable
private fun Carre(couleur: Color, libelle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(couleur))
        Spacer(Modifier.size(4.dp))
        Text(libelle, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** Une carte-chiffre (label, valeur, variation optionnelle). */
@Composable
private fun Chiffre(label: String, valeur: String, modifier: Modifier = Modifier,
                    variationCourte: String? = null, variationTitre: String? = null) {
    val clip = RoundedCornerShape(12.dp)
    Column(modifier
        .clip(clip)
        .background(KP.fond)
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label.uppercase(), color = KP.gris, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
        Text(valeur, color = KP.texte, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 1)
        if (variationCourte != null) {
            Text(variationCourte, color = KP.valide, fontSize = 11.sp, maxLines = 1,
                modifier = Modifier.then(
                    if (variationTitre != null) Modifier.alpha(0.9f) else Modifier
                ))
        }
    }
}
