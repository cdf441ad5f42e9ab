/*
 * Draws the left-hand block of the waiting screen as one of three mutually exclusive layouts,
 * chosen by sansCaisse and tablette: a prompt to link the till, a tablet layout with a large timer
 * and tiles, or a phone layout with a big card and a two-column grid of indicators. Every figure
 * is read from the JSON objects ng, resume and d.value, or from the mutable states the caller
 * passes in. Deltas are always taken against objectif.doubleValue and coloured by their sign.
 * After the chosen layout comes the monthly review goal card, and on tablet the cleaning panel.
 */
package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

// Le bloc de gauche de l'écran d'attente, composé dans un ColumnScope.
internal class AttenteGauche(
    private val sansCaisse: Boolean,
    private val tablette: Boolean,
    private val ng: JSONObject?,
    private val enService: Boolean,
    private val resume: JSONObject?,
    private val couleur: Color,
    private val plusLongue: Double?,
    private val habituelMaintenant: Double?,
    private val ouvrirAvis: (() -> Unit)?,
    private val menage: (@Composable () -> Unit)?,
    private val ouvrirCaisse: (() -> Unit)?,
    private val d: MutableState<JSONObject?>,
    private val luA: MutableDoubleState,
    private val decalage: MutableDoubleState,
    private val objectif: MutableDoubleState,
    private val orange: MutableDoubleState,
    private val maintenantMs: MutableDoubleState,
    private val urgence: (@Composable () -> Unit)?,
    private val direct: Double,
) {

    /**
     * An extension on ColumnScope, so the caller must invoke it inside a Column. Reading the
     * states' values during composition subscribes this block, so updating them, for example
     * maintenantMs on each tick, recomposes it.
     */
    @Composable
    fun ColumnScope.Content() {
        if (sansCaisse) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(KP.carte).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Icon(Icons.Filled.Link, null, Modifier.size(28.dp), tint = Palette.bleu)
                Text("Relie ta caisse", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Le temps d'attente se calcule tout seul à partir des commandes de ta caisse (Zelty ou Innovorder). Rien à faire d'autre ensuite.",
                    color = KP.gris, fontSize = 15.sp
                )
                // The link button appears only when an ouvrirCaisse callback is supplied.
                ouvrirCaisse?.let { open -> BoutonKP("Relier la caisse", Palette.bleu) { open() } }
            }
        }
        if (!sansCaisse && tablette) {
            // etatChrono receives raw snapshots of the payload and the five timing states and
            // returns what HeroTablette draws.
            val etat = etatChrono(
                d.value, luA.doubleValue, decalage.doubleValue,
                objectif.doubleValue, orange.doubleValue, maintenantMs.doubleValue
            )
            HeroTablette(etat)

            // During service the figures come from ng, with rushStats and avgWaitMin. Otherwise
            // they come from the last-service summary resume, with avgMin and maxMin.
            val rush = ng?.o("rushStats")
            val stats = if (enService) rush else resume
            val avg = if (enService) ng?.d("avgWaitMin") else resume?.d("avgMin")
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (enService) {
                    val enCuis = ng?.i("ordersInProgress") ?: 0
                    // The subtitle appears only when rushStats has a count. For example, a count
                    // of 14 gives "14 servies depuis l'ouverture".
                    val sousInfo = if (enService && rush?.i("count") != null) {
                        "${rush.i("count")} servies depuis l'ouverture"
                    } else null
                    tuileT(objectif, "En cuisine", "$enCuis", sousInfo, null, Modifier.weight(1f))
                } else {
                    // Outside service there is no kitchen count, so the tile shows a dash.
                    tuileT(objectif, "En cuisine", "—", null, null, Modifier.weight(1f))
                }
                // Passing avg as brut makes the tile add its delta line against the objective.
                tuileT(objectif, "Moyenne", minTexte(avg), null, avg, Modifier.weight(1f))
            }
            // Les deux tuiles du bas partagent la même hauteur grâce à .height(IntrinsicSize.Min).
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                tuileT(objectif, "Plus longue", minTexte(stats?.d("maxMin")), null, stats?.d("maxMin"), Modifier.weight(1f))
                // fillMaxHeight works here because the row is sized with IntrinsicSize.Min, so the
                // urgence content gets the same height as the tile beside it.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    urgence?.invoke()
                }
            }
        }
        if (!sansCaisse && !tablette) {
            // — Ouvert : l'attente 1ère commande domine, couleur = ressenti client.
            //    Fermé  : simple résumé neutre du dernier service.
            val accent = if (enService) couleur.copy(alpha = 0.8f) else Color.Transparent
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(KP.carte)
                    .border(2.dp, accent, RoundedCornerShape(26.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (enService) "Attente 1ère commande" else "Moyenne du dernier service",
                    color = KP.gris, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
                // The live value has no " min" suffix, but the summary value does. When avgMin is
                // missing, the card shows "—".
                val gros = when {
                    enService -> minutesSecondes(direct)
                    else      -> resume?.d("avgMin")?.let { "${minutesSecondes(it)} min" } ?: "—"
                }
                Text(gros, color = couleur, fontSize = 64.sp, fontWeight = FontWeight.Black, maxLines = 1)
                Text(
                    when {
                        enService -> "Service en cours"
                        // Only a window whose state is "upcoming" reads as a coming service;
                        // anything else outside service reads as finished.
                        ng?.o("window")?.s("state") == "upcoming" -> "Service à venir"
                        else -> "Service terminé"
                    },
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }

            // Prefers the summary average and falls back to the live avgWaitMin.
            val avgGros = resume?.d("avgMin") ?: ng?.d("avgWaitMin")
            val periodeLabel = run {
                val window = ng?.o("window")
                // Parses the window start as an ISO instant and compares its local date in the
                // system zone with today. Any other date is labelled "d'hier". A missing or
                // unparseable start falls into the catch and gives "d'aujourd'hui".
                val jour = try {
                    val debut = Instant.parse(window?.s("start") ?: "")
                    val jourDebut = debut.atZone(ZoneId.systemDefault()).toLocalDate()
                    if (jourDebut == LocalDate.now()) "d'aujourd'hui" else "d'hier"
                } catch (_: Exception) { "d'aujourd'hui" }
                // "soir" with a start on a previous day gives "soir d'hier". An unknown or absent
                // period gives "dernier service".
                when (window?.s("period")) {
                    "midi" -> "midi $jour"
                    "soir" -> "soir $jour"
                    else   -> "dernier service"
                }
            }
            // Each Triple holds a title, a value and a unit line. Both lists have four entries, so
            // chunked(2) below always yields two full rows. For Habituel, Math.round turns 7.6
            // into "≈ 8".
            val cartes: List<Triple<String, String, String>> = if (enService) {
                listOf(
                    Triple("En cuisine", "${ng?.i("ordersInProgress") ?: 0}", "commande(s)"),
                    Triple("Moyenne", avgGros?.let { minutesSecondes(it) } ?: "—", "min"),
                    Triple("Plus longue", plusLongue?.let { minutesSecondes(it) } ?: "—", "min"),
                    Triple("Habituel", habituelMaintenant?.let { "≈ ${Math.round(it)}" } ?: "—", "min à cette heure"),
                )
            } else {
                listOf(
                    Triple("Servies", resume?.i("count")?.toString() ?: "—", periodeLabel),
                    Triple("Moyenne", avgGros?.let { minutesSecondes(it) } ?: "—", "min"),
                    Triple("Plus longue", plusLongue?.let { minutesSecondes(it) } ?: "—", "min"),
                    Triple("Plus rapide", resume?.d("minMin")?.let { minutesSecondes(it) } ?: "—", "min"),
                )
            }
            // Deux indicateurs par ligne → chaque case reste assez large pour tenir sur UNE ligne.
            cartes.chunked(2).forEach { rangee ->
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Only the average, longest and fastest cards get a delta, and they match on
                    // their title text, so renaming a title silently drops its delta. Example: an
                    // average of 12.5 against an objective of 10 gives +2.5, shown in red.
                    rangee.forEach { (k, v, u) ->
                        val ecart = when (k) {
                            "Moyenne"     -> avgGros?.let { it - objectif.doubleValue }
                            "Plus longue" -> plusLongue?.let { it - objectif.doubleValue }
                            "Plus rapide" -> resume?.d("minMin")?.let { it - objectif.doubleValue }
                            else          -> null
                        }
                        // weight(1f) splits each row evenly between its two cards.
                        val colModifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(KP.carte)
                            .padding(16.dp)
                        Column(colModifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                            Text(k, color = KP.gris, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                v,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                            Text(u, color = KP.gris, fontSize = 12.sp, maxLines = 1)
                            // The sign uses < 0 but the colour uses <= 0, so a delta of exactly
                            // zero prints "+ " in green, unlike tuileT.
                            if (ecart != null) {
                                val ecartCible = ecart
                                Text(
                                    (if (ecartCible < 0) "− " else "+ ") + virgule(kotlin.math.abs(ecartCible)) + " min",
                                    color = if (ecartCible <= 0) Palette.vert else Palette.rouge,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            } else {
                                Text(" ", fontSize = 13.sp)   // garde la ligne à la bonne hauteur
                            }
                        }
                    }
                }
            }
        }
        // Objectif d'avis du mois, affiché seulement quand un objectif positif est connu.
        val avisMois = d.value?.o("avisMonth")
        // The card is shown only when the payload has both monthly counts and a goal above zero.
        val nouveauxMois = avisMois?.i("monthNewCount")
        val objectifMois = avisMois?.i("goal")
        if (nouveauxMois != null && objectifMois != null && objectifMois > 0) {
            val aujourdhui = d.value?.o("avis")?.o("today")
            // For each of midi and soir, good falls back to n when it is missing. A missing period
            // counts as 0.
            val bonsMidi = aujourdhui?.o("midi")?.let { it.i("good") ?: it.i("n") } ?: 0
            val bonsSoir = aujourdhui?.o("soir")?.let { it.i("good") ?: it.i("n") } ?: 0
            val bons = bonsSoir + bonsMidi
            // Bad reviews are summed across both periods, each defaulting to 0.
            val mauvais = (aujourdhui?.o("midi")?.i("bad") ?: 0) + (aujourdhui?.o("soir")?.i("bad") ?: 0)
            // The card is tappable only when ouvrirAvis is supplied. clickable comes before
            // padding, so the padded area responds to taps as well.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(if (tablette) 16.dp else 22.dp))
                    .background(if (tablette) Inox.carte else KP.carte)
                    .then(if (ouvrirAvis != null) Modifier.clickable { ouvrirAvis() } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The daily goal defaults to 3 and is clamped to at least 1. For example, a
                // dailyGoal of 0 becomes 1.
                ObjectifAvisBloc(
                    bons, maxOf(1, avisMois?.i("dailyGoal") ?: 3), mauvais,
                    nouveauxMois, objectifMois, true, !tablette
                )
            }
        }
        // Tablette : panneau de ménage sous le tout.
        if (tablette) {
            // The cleaning panel appears only on tablet, and only when one is provided.
            menage?.invoke()
        }
    }

    /**
     * Tablet tile with a minimum height of 112 dp. Its delta line appears only when a raw value
     * brut is given.
     */
    @Composable
    private fun tuileT(
        objectif: MutableDoubleState,
        titre: String, valeur: String, sousTitre: String?, brut: Double?, mod: Modifier,
    ) {
        Column(
            mod
                .heightIn(min = 112.dp)
                .clip(RoundedCornerShape(18.dp)).background(Inox.carte)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start
        ) {
            Text(titre, fontSize = 15.sp, color = Inox.pale)
            Text(valeur, fontSize = 30.sp, fontWeight = FontWeight.Black, maxLines = 1)
            if (sousTitre != null) Text(sousTitre, fontSize = 13.sp, color = Inox.pale, maxLines = 2)
            if (brut != null) {
                // Example: brut 8 against an objective of 10 gives −2, shown as "− " plus
                // virgule(2.0) plus " min" in Inox.ok. A delta of zero also counts as on target
                // here.
                val ecart = brut - objectif.doubleValue
                Text(
                    (if (ecart <= 0) "− " else "+ ") + virgule(kotlin.math.abs(ecart)) + " min",
                    fontSize = 17.sp, fontWeight = FontWeight.Black,
                    color = if (ecart <= 0) Inox.ok else Inox.rouge
                )
            }
        }
    }
}

/** Minutes:secondes d'une attente, ou un tiret quand elle manque. */
internal fun minTexte(min: Double?): String = min?.let { minutesSecondes(it) } ?: "—"

/** Grand chrono de la tablette : titre, valeur colorée, verdict et jauge vers l'objectif. */
@Composable
internal fun HeroTablette(etat: EtatChrono) {
    // The coloured border appears only when etat.alerte is positive. Otherwise it is transparent
    // but still takes up 2 dp.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Inox.carte)
            .border(2.dp, if (etat.alerte > 0) etat.couleur else Color.Transparent, RoundedCornerShape(22.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(etat.titre, color = Inox.pale, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(etat.valeur, color = etat.couleur, fontSize = 84.sp, fontWeight = FontWeight.Black, maxLines = 1)
        // Empty verdict or sous strings are skipped entirely, so the card shrinks rather than
        // leaving blank lines.
        if (etat.verdict.isNotEmpty()) Text(etat.verdict, color = etat.couleur, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (etat.sous.isNotEmpty()) Text(etat.sous, color = Inox.pale, fontSize = 15.sp)
        Box(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(Inox.barre)) {
            // The inner bar covers the fraction etat.remplissage of the 10 dp track, drawn in the
            // same colour as the value.
            Box(Modifier.fillMaxWidth(etat.remplissage).fillMaxHeight().background(etat.couleur))
        }
    }
}
