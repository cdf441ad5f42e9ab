package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Contenu de la liste du service de réserve : écran « après remplissage » quand une fiche est
// ouverte, sinon les onglets comptage / descente / stock selon le mode courant.
private fun LazyListScope.contenuService(
    apresRemplissageVisible: Boolean,
    fiche: JSONObject?,
    modele: ReserveModele,
    lignes: List<Pair<String, JSONObject>>,
    etape: Int,
    verrouille: Boolean,
    filtre: String?,
    recherche: MutableState<String>,
    choisi: MutableState<String?>,
    quantite: MutableState<Int>,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    mode: MutableState<String>,
    descenteDetail: MutableState<Boolean>,
    descenteConfirmee: MutableState<Boolean>,
    extrasOuverts: MutableState<Boolean>,
    session: MutableState<JSONObject?>,
    libelle: String,
    articleChoisi: MutableState<String>,
    nav: Nav,
) {
    if (apresRemplissageVisible && fiche != null) {
        modele.message?.let { message ->
            item { MessageBandeau(message) }
        }
        val noms = lignes.map { it.second.optString("name") }
        // Search covers the sheet's lines plus the "autres" items, in that order.
        val autres = objets(modele.e?.let { a(it, "autres") }).map { it.optString("name") }
        apresRemplissage(
            modele, fiche, noms + autres,
            recherche.value, { recherche.value = it },
            choisi.value, {
                choisi.value = it
                // Picking another article always restarts the quantity at 1, so an amount typed
                // for the previous article is never carried over.
                quantite.value = 1
            },
            quantite.value, { quantite.value = maxOf(1, it) },
            { n, qte ->
                choisi.value = null
                // The choice is cleared before the add starts, so the picker closes without
                // waiting for the add to finish.
                scope.launch { modele.ajouter(n, qte) }
            },
            { index -> scope.launch { modele.retirer(index) } },
            { terminerRemplissage(scope, envoiEnCours, mode, modele) },
        )
    } else {
        item { EnteteModes(etape, mode) }
        modele.message?.let { message ->
            item { MessageBandeau(message) }
        }
        // The loading placeholder shows only while there is neither data nor a message; an error
        // message with no data shows the banner alone.
        if (modele.e == null && modele.message == null) {
            item { ChargementModele() }
        }
        val prevision = modele.e?.let { o(it, "prevision") }
        if (prevision != null && b(prevision, "ok") == true && mode.value == "compter"
            && i(prevision, "commandesPrevues") != null
        ) {
            // The condition above already checked that this is not null.
            val commandesPrevues = i(prevision, "commandesPrevues")!!
            item { PrevisionCarte(prevision, commandesPrevues) }
        }
        when (mode.value) {
            "compter" -> {
                // The "no zone" card needs loaded data; while loading, the timer and the validate
                // section still appear.
                if (modele.e != null && modele.zones.isEmpty()) {
                    section(null, "vide") { AucuneZone() }
                } else {
                    item(key = "chrono") { ChronoComptage(modele) }
                    for (zone in modele.zones) {
                        val articles = objets(a(zone, "items"))
                        section(zone.optString("nom"), "z-" + zone.optString("nom")) {
                            ZoneComptage(articles, modele, scope)
                        }
                    }
                    section(null, "valider") { ValiderComptage(modele, scope, mode) }
                }
            }
            "descendre" -> {
                // La descente reste verrouillée tant que le comptage du jour n'est pas daté.
                val compteAt = modele.e?.let { o(it, "jour") }?.let { o(it, "compte") }?.let { d(it, "at") }
                // While loading, the lock is not shown and the descent renders.
                if (modele.e != null && compteAt == null) {
                    section(null, "verrou") { DescenteVerrouillee(mode) }
                } else {
                    section(null, "descente") {
                        Descente(modele, verrouille, descenteDetail, descenteConfirmee)
                    }
                    if (etape == 0 && !verrouille) {
                        // Each line must have a quantity of 0 or be already brought up. An empty
                        // list also passes, so the notice shows when there are no lines.
                        if (lignes.all {
                                val etat = modele.etat(it.second)
                                etat.qty == 0 || etat.monte
                            }
                        ) {
                            item { RienADescendre() }
                        }
                    }
                    for (zone in modele.zones) {
                        // Zones with nothing left to bring down get no section.
                        val aDescendre = objets(a(zone, "items")).filter { modele.etat(it).qty > 0 }
                        if (aDescendre.isNotEmpty()) {
                            section(zone.optString("nom"), "d-" + zone.optString("nom")) {
                                ZoneDescente(aDescendre, modele, scope)
                            }
                        }
                    }
                    // An extra stays listed when it has a positive quantity or is marked
                    // unavailable, even at quantity 0.
                    val extras = modele.extras.filter {
                        (i(it.second, "qty") ?: 0) > 0 || b(it.second, "indispo") == true
                    }
                    section("Ramener en plus (pas dans le comptage)", "d-plus") {
                        ExtrasDescente(extras, modele, lignes, scope, extrasOuverts)
                    }
                }
                val parPersonne = objets(modele.suivi?.let { a(it, "parPersonne") })
                val compte = session.value
                if (compte != null && b(compte, "gestion") == true) {
                    item(key = "stats-remplissage") { StatsRemplissage(libelle) }
                } else if (parPersonne.isNotEmpty()) {
                    section("Par personne (30 jours)", "suivi-pp") { SuiviParPersonne(parPersonne) }
                }
                section("Suivi du remplissage", "suivi") { SuiviRemplissage(modele) }
            }
            else -> {
                item { EnteteStock() }
                val articlesFiche = lignes.filter {
                    !s(it.second, "bas").isNullOrEmpty() || s(it.second, "ref") != null
                }
                if (articlesFiche.isNotEmpty()) {
                    section("Articles de la fiche", "s-fiche") { ArticlesFiche(articlesFiche, articleChoisi) }
                }
                val autres = objets(modele.e?.let { a(it, "autres") })
                // Categories are deduplicated and sorted. Items without a category fall under
                // "Autres".
                for (categorie in autres.map { s(it, "cat") ?: "Autres" }.toSortedSet()) {
                    section(categorie, "s-" + categorie) { ArticlesCategorie(autres, categorie, articleChoisi) }
                }
                val compte = session.value
                if ((compte != null && b(compte, "gestion") == true) && filtre != null) {
                    val debut = debutSemaine()
                    // A delivery with no creation time counts as 0, so it is dropped whenever the
                    // week start is positive.
                    val livraisons = objets(a(compte, "livraisons")).filter { (d(it, "cree_le") ?: 0.0) >= debut }
                    section("Livraisons de la semaine", "s-liv") { LivraisonsSemaine(livraisons, nav, filtre) }
                }
            }
        }
    }
}
