package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// Avertissements plein écran — rappel d'ouverture + ruptures
class Annonces {
    var courante by mutableStateOf<Annonce?>(null)
    fun montrer(a: Annonce) { courante = a }

    private var ouvertureCachee = 0L
    /**
     * Hides the opening countdown for 60 s from now.
     */
    fun cacherOuverture() { ouvertureCachee = System.currentTimeMillis() + 60_000 }

    private var ruptures: Set<String>? = null
    private val vues = LinkedHashSet<String>()                                               // sonneries Uber déjà lues
    private var objectifJour = ""
    fun afflux(minutes: Int) { montrer(Annonce("Les commandes arrivent", "dans $minutes min", "touche pour fermer", Color(0xFF3D2A05), Palette.orange, 12)) }
    // ruptures qui viennent de tomber + rappel d'ouverture
    // objectif d'avis du jour atteint — une fiche figée avec un vieux "today" ne déclenche rien
    fun lire(d: JSONObject, cuisine: Boolean, avecDecompte: (Fenetre?) -> Unit) {        // sonneries Uber au fil de l'eau
        val maintenant = System.currentTimeMillis()
        // Only Uber pings under 90 s old (at in epoch ms) and not yet seen; a missing at counts as
        // too old.
        val nouvelles = d.a("uberLivreur").objets().filter { u ->
            (u.d("at") ?: 0.0).let { maintenant - it < 90_000 } && !vues.contains("uber:${u.opt("id")}")
        }
        // Only the most recent new ping rings and is marked seen.
        nouvelles.lastOrNull()?.let {
            vues.add("uber:${it.opt("id")}")
            if (reglageEcran(d, "sons", "uber")) {
                Sons.uber()
                montrer(Annonce("Livreur Uber arrivé", it.s("name") ?: "Commande Uber", "touche pour fermer", Color(0xFF06312A), Color(0xFF06C167), 60))
            }
        }
        // Returning here leaves ruptures and the daily goal state untouched.
        if (cuisine) { avecDecompte(prochaineOuverture(d)); return }                    // en cuisine : seulement le compte à rebours
        val liste = d.o("ruptures")
        val en = liste?.a("out").objets()
        // Key is name|kind, so a change of kind counts as a new stock-out.
        val cles = en.map { "${it.optString("name")}|${it.optString("kind")}" }.toSet()
        // ruptures is null until the first read, so items already out at startup never ring.
        ruptures?.let { avant ->
            val nouvelles = en.filter { "${it.optString("name")}|${it.optString("kind")}" !in avant }
            if (nouvelles.isNotEmpty() && reglageEcran(d, "sons", "rupture")) {
                // Title, colours and sub-text follow the first new item's kind only.
                val genre = nouvelles.first().optString("kind")
                Sons.panne()
                val titre = when (genre) { "stop" -> "On ne vend plus"; "soon" -> "Bientôt en rupture"; else -> "Rupture" }
                val texte = nouvelles.joinToString(" · ") { it.optString("name") }
                val sous = (when (genre) { "stop" -> "retiré de la vente"; "soon" -> "il en reste très peu"; else -> "plus de stock" }) + (nouvelles.first().s("by")?.let { " · signalé par $it" } ?: "")
                montrer(Annonce(titre, texte, sous, Color(when (genre) { "stop" -> 0xFF2A2B30; "soon" -> 0xFF3D2A05; else -> 0xFF400D0D }), if (genre == "soon") Palette.orange else Palette.rouge))
            }
        }
        // Updated even when the sound is off, so muted stock-outs never ring later.
        ruptures = cles
        val avis = d.o("avis"); val today = avis?.o("today")
        val nb = (today?.o("midi")?.i("n") ?: 0) + (today?.o("soir")?.i("n") ?: 0)
        val objectif = d.o("avisMonth")?.i("dailyGoal") ?: 0
        val jour = jourService()
        if (objectif > 0 && nb >= objectif && today?.s("day") == jour && objectifJour != jour) {
            // An empty objectifJour means the first read; only a goal crossed while running shows
            // the notice.
            if (objectifJour.isNotEmpty()) montrer(Annonce("Objectif du jour atteint !", "$nb avis aujourd'hui", "bravo à toute l'équipe", Color(0xFF0D3A1F), Palette.vert, 15))
            objectifJour = jour
        } else if (objectifJour.isEmpty()) objectifJour = if (objectif > 0 && nb >= objectif) jour else "-"
        avecDecompte(prochaineOuverture(d).takeIf { maintenant > ouvertureCachee && reglageEcran(d, "ouverture") })
    }
}
