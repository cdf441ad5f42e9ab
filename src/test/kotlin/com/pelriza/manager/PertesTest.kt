/*
 * Checks the loss-recording screen and the manager's losses dialog composed directly, with the
 * server holding a price for Frites, set before each test. A test logs in through
 * serveur.connecter and sets the content. saisir then searches for a product, picks it, picks a
 * unit and types a quantity. The assertions read the restaurant's pertes array from the store.
 */
package com.pelriza.manager

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C6: losses through PertesView as the équipier tab calls it, and the manager's losses dialog. */
@RunWith(RobolectricTestRunner::class)
class PertesTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createComposeRule()
    @get:Rule val dialogues = DialoguesRedessines()
    private val rid = "naan-gang-bourg"

    private fun clic(texte: String) = compose.onNodeWithText(texte).performClick()
    /**
     * Read again on each call, so it sees the array as the server has left it.
     */
    private fun pertes() = serveur.magasin.resto(rid)!!.d.getJSONArray("pertes")

    /** Frites at 12 €/kg, 150 g a portion, set by the manager. */
    @Before fun prix() {
        val frites = JSONObject().put("nom", "Frites").put("prix", "12").put("par", "kg").put("poidsPortionG", "150")
        // Set through the manager API with the manager's session, before any test logs in.
        serveur.appel("api/manager/restaurants/$rid/pertes/prix", JSONObject().put("produits", JSONArray().put(frites)), "gerant@exemple.fr")
    }

    /** Searches [recherche], opens [choix], then types the quantity [q] in [unite]. */
    private fun saisir(recherche: String, choix: String, q: String, unite: String) {
        compose.attendre("Rien de jeté aujourd'hui.")
        compose.onNode(hasSetTextAction() and hasText("Chercher un produit (sandwich, ingrédient…)")).performTextReplacement(recherche)
        clic(choix)
        clic(unite)
        // The quantity field is found by its starting value 1, so this must run after the unit is
        // picked and before any other edit to it.
        compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement(q)
    }

    @Test fun perteNoteeAvecSonCoutPuisSupprimee() {
        serveur.connecter("equipier@exemple.fr")
        compose.setContent { PertesView(rid) }
        saisir("fri", "Frites", "2", "portion")
        clic("Noter")
        compose.attendre("Pertes du jour (1)")
        compose.attendre("2 portion")
        // 2 portions × 150 g = 0,3 kg, and at 12 €/kg that gives 3,60 €, written with a decimal
        // comma.
        compose.attendre("3,60 €")
        // The loss is signed with the logged-in équipier's name.
        assertEquals("Karim", pertes().getJSONObject(0).getString("par"))
        compose.onNodeWithContentDescription("Supprimer").performClick()
        compose.attendre("Rien de jeté aujourd'hui.")
        assertEquals(0, pertes().length())
    }

    @Test fun quantiteNulleOuVideRefusee() {
        serveur.connecter("equipier@exemple.fr")
        compose.setContent { PertesView(rid) }
        saisir("fri", "Frites", "0", "portion")
        compose.onNodeWithText("Noter").assertIsNotEnabled()
        // The field is now found by its value 0; emptying it keeps Noter disabled as well.
        compose.onNode(hasSetTextAction() and hasText("0")).performTextReplacement("")
        compose.onNodeWithText("Noter").assertIsNotEnabled()
        // + from the empty field gives a positive quantity, which enables Noter.
        clic("+")
        compose.onNodeWithText("Noter").assertIsEnabled()
        clic("Annuler")
        // Annuler after the button was enabled writes nothing to the server.
        assertEquals(0, pertes().length())
    }

    @Test fun nomInconnuReliePuisCompteAvecLeProduit() {
        serveur.connecter("equipier@exemple.fr")
        compose.setContent { PertesView(rid) }
        // An unknown name is offered as a free-text choice, and the loss is kept without a price.
        saisir("frite maison", "+ Noter « frite maison »", "1", "portion")
        clic("Noter")
        compose.attendre("sans prix")
        compose.onNodeWithContentDescription("Relier à la fiche de recette").performClick()
        clic("Frites")
        compose.attendre("« frite maison » → Frites")
        // Once linked, 1 portion is 150 g at 12 €/kg, which gives 1,80 €.
        compose.attendre("1,80 €")
        // The stored loss now carries the product's name.
        assertEquals("Frites", pertes().getJSONObject(0).getString("produit"))
        // « Défaire » unlinks: the loss is counted under its own name again.
        clic("Défaire")
        compose.attendre("sans prix")
    }

    @Test fun leGerantVoitLesPertesEnCoursEtSesPrix() {
        // 1 kg of Frites recorded through the team API with the équipier's session, before the
        // manager logs in.
        serveur.appel("api/equipe/$rid/pertes", JSONObject().put("produit", "Frites").put("quantite", 1).put("unite", "kg"), "equipier@exemple.fr")
        serveur.connecter("gerant@exemple.fr")
        compose.setContent { PertesStatsDialogue(rid) {} }
        // 1 kg × 12 €/kg gives 12,00 € for the period in progress.
        compose.attendre("En cours : 12,00 €")
        clic("Semaine")
        compose.attendre("La semaine dernière", sousChaine = true)
        clic("Prix des pertes")
        compose.attendre("Frites")
        // The price list marks the Frites price as set by hand.
        compose.attendre("à la main")
    }
}
