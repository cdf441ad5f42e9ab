/*
 * Exercises the réserve screens in two classes. ReserveTest composes ReserveServiceView directly,
 * with an équipier session placed in the Api cookie jar. ReserveAppliTest goes through
 * MainActivity for the équipier's tab, the manager's tab and two Paramètres rows. The file-level
 * helpers are shared: voir scrolls the scrollable list until a node with the text exists, poster
 * sends a tablet POST to the Bourg restaurant's /t/<jeton> address, and reserve() reads the stored
 * réserve object. Tests seed counts or stock with poster, drive the UI, then check that object in
 * the store.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does not fail when several nodes share the text; i picks among them in tree order.
 */
private fun ComposeTestRule.clic(texte: String, i: Int = 0) = onAllNodesWithText(texte)[i].performClick()
/**
 * performScrollToNode throws while the target is not in the list yet, so runCatching turns each
 * try into false and waitUntil retries for up to 15 seconds.
 */
private fun ComposeTestRule.voir(texte: String) = waitUntil(15_000) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte)) }.isSuccess
}
/**
 * Every call targets the Bourg restaurant's tablet address and fails the test on any status other
 * than 200.
 */
private fun ServeurLocal.poster(chemin: String, corps: String) =
    (URL("$base/t/${magasin.resto("naan-gang-bourg")!!.jeton}/$chemin").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(corps.toByteArray()) }
        assertEquals(200, responseCode)
    }
private fun ServeurLocal.reserve() = magasin.resto("naan-gang-bourg")!!.d.getJSONObject("reserve")

/** Réserve (C9) through ReserveServiceView as the équipier's tab calls it, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ReserveTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createComposeRule()

    // The Bourg restaurant's tablet address, built again on each read from the current jeton.
    private val url get() = serveur.base + "/t/" + serveur.magasin.resto("naan-gang-bourg")!!.jeton
    private fun jour() = serveur.reserve().getJSONObject("jour")
    private fun clic(texte: String) = compose.clic(texte)
    private fun voir(texte: String) = compose.voir(texte)
    private fun poster(chemin: String, corps: String) = serveur.poster(chemin, corps)

    /** The app's client on the server with the équipier's session, as MainActivity sets it from its extras. */
    private fun reserve() {
        // Resets Api's private moiEnCours by reflection before setup, so no value from an earlier
        // test in the same process carries over.
        Api::class.java.getDeclaredField("moiEnCours").apply { isAccessible = true }.set(Api, null)
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext<Context>())
        val u = Api.BASE.toHttpUrl()
        // The server's session value becomes a cookie with Path=/ for the base URL, saved as if a
        // response had set it.
        Api.cookies.saveFromResponse(u, listOf(Cookie.parse(u, serveur.session("equipier@exemple.fr") + "; Path=/")!!))
        compose.setContent { PileNav { ReserveServiceView(url, "naan-gang-bourg") } }
        compose.attendre("Naan fromage")
    }

    private fun validerLeComptage() {
        voir("Valider le comptage"); clic("Valider le comptage")
        compose.attendre("Je descends")
    }

    @Test fun comptageChronometreDeuxQuantitesValideesPuisDescente() {
        reserve()
        clic("Je commence à compter")
        compose.attendre("Comptage en cours")
        compose.onAllNodesWithContentDescription("Plus")[0].performClick()   // Naan fromage 6 → 7
        compose.attendre("7")
        compose.onAllNodesWithContentDescription("Moins")[1].performClick()  // Sauce blanche 4 → 3
        // Waits for the decrement to reach the server; runCatching covers the moments before items
        // or a2 exist.
        compose.waitUntil(15_000) { runCatching { jour().getJSONObject("items").getJSONObject("a2").getInt("qty") == 3 }.getOrDefault(false) }
        validerLeComptage()
        compose.attendre("× 7"); compose.attendre("× 3")
        val items = jour().getJSONObject("items")
        // Both edited quantities are saved in the day's items after validation.
        assertEquals(7, items.getJSONObject("a1").getInt("qty")); assertEquals(3, items.getJSONObject("a2").getInt("qty"))
        clic("Compter")
        compose.attendre("Comptage fait en", sousChaine = true)
    }

    @Test fun stockNoteMontreEtStockVideRefuse() {
        poster("stock/set", """{"name":"Pâte à naan fromage","qty":"3","from":"Karim"}""")
        poster("stock/set", """{"name":"Farine","qty":"5","from":"Karim"}""")
        reserve()
        clic("Stock")
        voir("Naan fromage"); compose.attendre("3")
        voir("Farine"); compose.attendre("5")
        // The stock dialog (DialogueSaisie) keeps its Valider off while the field is empty; the server refuses it too.
        val modele = ReserveModele(url)
        // A blank quantity, a single space, goes straight through the model and does not pass
        // through the dialog.
        runBlocking { modele.inventaire("Farine", " ") }
        assertEquals("Stock non enregistré : Action refusée.", modele.message)
        // The stock stays at the value posted before.
        assertEquals("5", serveur.reserve().getJSONObject("stock").getString("Farine"))
    }

    @Test fun descenteAvecUnProduitEnPlusPuisBilan() {
        // Zeroing four items leaves a1 as the only item to bring up after counting.
        for (id in listOf("a2", "a3", "a4", "a5")) poster("reserve/set", """{"id":"$id","qty":0,"from":"Karim"}""")
        reserve()
        validerLeComptage()
        clic("Monté")
        compose.attendre("monté par Karim")
        voir("Ajouter un produit"); clic("Ajouter un produit")
        // Farine is added to the descent, with a default quantity of 1.
        clic("Farine")
        voir("Farine"); compose.attendre("× 1")
        clic("Monté")
        compose.attendre("Tout est monté")
        clic("C'est bon, j'ai tout remonté")
        clic("Terminer")
        compose.attendre("Karim est descendu", sousChaine = true)
        compose.attendre("Remonté · 2 produits")
        // The summary lists the counted item first, then the added one.
        compose.attendre("Naan fromage × 6, Farine × 1")
        // The saved text notes that everything was brought up, with the extra item on its own
        // line.
        assertEquals("Tout est remonté.\nEn plus : Farine × 1", serveur.reserve().getJSONObject("dernier").getString("texte"))
    }
}

/** Through MainActivity: the équipier's « Remplissage réserve » tab, the manager's Réserve tab, and the
 *  Paramètres rows « Quantités de la réserve » (C10) and « Fiche de réserve » (C11). */
@RunWith(RobolectricTestRunner::class)
class ReserveAppliTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    private fun clic(texte: String) = compose.clic(texte)
    private fun voir(texte: String) = compose.voir(texte)
    private fun gerant(bloc: () -> Unit) = lancer(serveur.base, serveur.session("gerant@exemple.fr")).use { bloc() }
    private fun parametres(ligne: String) {
        compose.attendre("Paramètres"); clic("Paramètres")
        compose.attendre("Informations et fiche Google")
        // No catch here: the Paramètres list scrolls, so the row must be reachable by scrolling.
        compose.onNodeWithText(ligne).performScrollTo().performClick()
    }

    @Test fun remplissageUnArticleMonteQuitteLaListe() {
        lancer(serveur.base, serveur.session("equipier@exemple.fr")).use {
            compose.attendre("Remplissage réserve")
            compose.attendre("Naan fromage")
            clic("Descendre")
            // Going down before counting is refused with this message and a link to the count.
            compose.attendre("Valide d'abord le comptage : la descente suit la liste comptée.")
            clic("Aller au comptage")
            voir("Valider le comptage"); clic("Valider le comptage")
            compose.attendre("× 6")
            clic("Monté")
            compose.attendre("monté par Karim")
            val l = serveur.reserve().getJSONObject("jour").getJSONObject("items").getJSONObject("a1")
            // Marking it brought up stores monte as true and keeps the counted quantity, 6.
            assertEquals(true, l.getBoolean("monte")); assertEquals(6, l.getInt("qty"))
            compose.attendre("Annuler")
        }
    }

    @Test fun statistiquesDeLaSemaineMontrentLeRemplissage() {
        serveur.poster("reserve/compte-debut", """{"from":"Karim"}""")
        serveur.poster("reserve/compte-valide", """{"from":"Karim"}""")
        serveur.poster("reserve/descente", """{"action":"debut","from":"Karim"}""")
        // Four tablet posts play a full round: count started, count validated, descent started,
        // then finished with a1 asked for 6 and brought up.
        serveur.poster("reserve/descente", """{"action":"fin","from":"Karim","demandes":[{"id":"a1","nom":"Naan fromage","qty":6,"monte":true}],"extras":[]}""")
        gerant {
            compose.attendre("Réserve"); clic("Réserve")
            compose.attendre("Dernier remplissage")
            voir("Commencer un nouveau comptage"); clic("Commencer un nouveau comptage")
            clic("Descendre")
            voir("Remplissage de la réserve")
            clic("Semaine")
            voir("Karim")
            // The single request was fully brought up, so the week shows 100 %.
            compose.attendre("100 %")
        }
    }

    @Test fun quantitesPlusDeuxFoisMoinsUneFois() = gerant {
        parametres("Quantités de la réserve")
        compose.attendre("Naan fromage")
        val plus = { compose.onAllNodesWithContentDescription("Plus")[0].performClick() }
        plus(); compose.attendre("7")
        plus(); compose.attendre("8")
        compose.onAllNodesWithContentDescription("Moins")[0].performClick()
        compose.attendre("7")
        // The a1 object is taken once, so the wait below sees the change only if the server
        // updates this same object.
        val a1 = serveur.reserve().getJSONArray("zones").getJSONObject(0).getJSONArray("items").getJSONObject(0)
        // Two Plus from 6 and then one Moins leave the target at 7.
        compose.waitUntil(10_000) { synchronized(serveur.magasin) { a1.getInt("cible") == 7 } }
    }

    @Test fun ficheDeReserveRelueALaReouverture() = gerant {
        parametres("Fiche de réserve")
        // assertIsEnabled throws while the button is off or absent, so runCatching turns that into
        // a retry until it is enabled.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Enregistrer").assertIsEnabled() }.isSuccess }
        // onNode needs exactly one match, so this is the only editable field on the screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("Cartons à plat près de la porte")
        clic("Enregistrer")
        compose.attendre("Enregistrée.")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Fiche de réserve").performScrollTo().performClick()
        compose.attendre("Cartons à plat près de la porte")
        // The saved text is read back from the store, and the screen shows it after reopening.
        assertEquals("Cartons à plat près de la porte", serveur.reserve().getString("fiche"))
    }
}
