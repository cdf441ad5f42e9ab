/*
 * Builds the settings menu as a column of rows, each of which opens a named panel through nav when
 * tapped. A null nav leaves every tap without effect. Some rows appear only for certain role
 * values read from r, when rm holds a group with id "ecrans", or for one specific rid. A
 * SeparateurKP is placed before every row after the first, so dividers only ever sit between rows
 * that are shown.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
fun ColumnScope.ParametresMenuRows(
    nav: Nav?,
    r: JSONObject,
    modele: ManagerModele,
    rid: String,
    rm: ReglagesModele,
    url: String,
) {
    // Ouverture de la fiche de réserve, depuis sa ligne sous « Quantités de la réserve »
    fun ouvrirFicheReserve(id: String) { nav?.ouvrir("Fiche de réserve") { FicheReservePanel(id)() } }
    // remember keyed on nav, r and modele keeps the same click lambda across recompositions until
    // one of them changes. The trailing Unit makes the lambda return Unit whatever ouvrir returns.
    LigneKP(titre = "Informations et fiche Google", sousTitre = "Nom, ville, fiche Google Maps des avis", icone = Icons.Filled.Info, couleur = Palette.bleu, onClick = remember(nav, r, modele) { { nav?.ouvrir("Informations") { InformationsContent(r, modele) } ; Unit } })

    // Both "manager" and "gerant" see the team meals row; any other role value does not.
    if (s(r, "role") == "manager" || s(r, "role") == "gerant") {
        SeparateurKP()
        LigneKP(titre = "Repas de l'équipe", sousTitre = "Qui a mangé, par semaine ou par mois", icone = Icons.Filled.Restaurant, couleur = Palette.orange, onClick = remember(nav, rid) { { nav?.ouvrir("Repas de l'équipe") { RepasEquipePanel(rid)() } ; Unit } })
    }

    // Groupe de réglages « ecrans », s'il existe
    val groupeEcrans = objets(rm.r?.let { a(it, "groupes") }).firstOrNull { it.optString("id") == "ecrans" }
    if (groupeEcrans != null) {
        SeparateurKP()
        LigneKP(titre = groupeEcrans.optString("titre"), sousTitre = "Ce qui s'affiche devant et en cuisine, bouton repas", icone = Icons.Filled.Tablet, couleur = Palette.violet, onClick = remember(nav, groupeEcrans, rm) { { nav?.ouvrir(groupeEcrans.optString("titre")) { GroupeReglagesPanel(rm, groupeEcrans)() } ; Unit } })
    }

    // The two reserve rows are shown only for this single restaurant id.
    if (rid == "naan-gang-bourg") {
        SeparateurKP()
        LigneKP(titre = "Quantités de la réserve", sousTitre = "Le minimum à avoir en haut ; l'appli l'ajuste chaque jour d'après les ventes", icone = Icons.Filled.Inventory2, couleur = Palette.orange, onClick = remember(nav, rid) { { nav?.ouvrir("Quantités de la réserve") { QuantitesReservePanel(rid)() } ; Unit } })
        SeparateurKP()
        // Unlike the other rows, this click lambda is not wrapped in remember, so it is rebuilt on
        // each recomposition.
        LigneKP(titre = "Fiche de réserve", sousTitre = "Ce que l'équipe doit savoir sur la réserve", icone = Icons.Filled.Description, couleur = Palette.orange, onClick = { ouvrirFicheReserve(rid) })
    }

    SeparateurKP()
    LigneKP(titre = "Équipe et comptes", sousTitre = "Qui a accès, rôles et droits, invitations", icone = Icons.Filled.Group, couleur = Palette.vert, onClick = remember(nav, r, modele) { { nav?.ouvrir("Équipe — " + r.optString("name")) { EquipePanel(r, modele)() } ; Unit } })

    SeparateurKP()
    LigneKP(titre = "Caisse", sousTitre = "Zelty ou Innovorder : ventes et attente", icone = Icons.Filled.ShoppingCart, couleur = Palette.bleu, onClick = remember(nav, r) { { nav?.ouvrir("Caisse") { CaissePanel(r)() } ; Unit } })

    // The payroll row is limited to "manager"; "gerant" does not get it.
    if (s(r, "role") == "manager") {
        SeparateurKP()
        LigneKP(titre = "Masse salariale", sousTitre = "Relier Komia : le coût du personnel face au chiffre d'affaires", icone = Icons.Filled.Groups, couleur = Palette.bleu, onClick = remember(nav, rid) { { nav?.ouvrir("Masse salariale") { KomiaPanel(rid)() } ; Unit } })
    }

    SeparateurKP()
    LigneKP(titre = "Modules et abonnement", sousTitre = "Attente, avis, ménage et facturation", icone = Icons.Filled.CreditCard, couleur = Palette.orange, onClick = remember(nav, r, modele) { { nav?.ouvrir("Modules et abonnement") { ModulesPanel(r, modele)() } ; Unit } })

    // The row needs the manager role and interne not equal to true, so a missing or null flag
    // still shows it.
    if (s(r, "role") == "manager" && b(r, "interne") != true) {
        SeparateurKP()
        // The linked state is read from modele.choisi rather than r. A null choisi or a non-true
        // telegramLie shows the invitation subtitle.
        val telegramSous = if (modele.choisi?.let { b(it, "telegramLie") } == true) "Groupe relié" else "Recevoir les messages dans un groupe Telegram"
        LigneKP(titre = "Telegram", sousTitre = telegramSous, icone = Icons.Filled.Send, couleur = Palette.telegram, onClick = remember(nav, r, modele) { { nav?.ouvrir("Telegram") { TelegramPanel(r, modele)() } ; Unit } })
    }
}
