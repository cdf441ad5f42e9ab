package com.pelriza.manager

import android.content.Context
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.hasScrollToNodeAction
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
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Test classes share one Robolectric sandbox: once an earlier test has ended, state written outside a composition
 *  (Api.horsLigneEtat, the views' models) may never be applied, and Compose then never becomes idle. This applies
 *  it before the compose rule starts and at each wait for idleness. */
object Appliquer : ExternalResource(), IdlingResource {
    override fun before() = Snapshot.sendApplyNotifications()
    override val isIdleNow: Boolean get() = true.also { Snapshot.sendApplyNotifications() }
}

/** Réserve (C9) through ReserveServiceView as the équipier's tab calls it, quantities (C10) and sheet (C11)
 *  through the pages the Paramètres rows open, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ReserveTest {
    @get:Rule(order = 0) val appliquer = Appliquer
    @get:Rule(order = 1) val serveur = ServeurLocal()
    @get:Rule(order = 2) val compose = createComposeRule()
    @Before fun appliquerEnAttente() = compose.registerIdlingResource(Appliquer)

    private val resto get() = serveur.magasin.resto("naan-gang-bourg")!!
    private val url get() = serveur.base + "/t/" + resto.jeton
    private fun jour() = resto.d.getJSONObject("reserve").getJSONObject("jour")

    /** The app's client on the server with the account's session, as MainActivity sets it from its extras. */
    private fun brancher(email: String) {
        Api::class.java.getDeclaredField("moiEnCours").apply { isAccessible = true }.set(Api, null)
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext<Context>())
        val u = Api.BASE.toHttpUrl()
        Api.cookies.saveFromResponse(u, listOf(Cookie.parse(u, serveur.session(email) + "; Path=/")!!))
    }

    private fun reserve(email: String = "equipier@exemple.fr", attendu: String = "Naan fromage") {
        brancher(email)
        compose.setContent { PileNav { ReserveServiceView(url, "naan-gang-bourg") } }
        compose.attendre(attendu)
    }

    private fun clic(texte: String, i: Int = 0) = compose.onAllNodesWithText(texte)[i].performClick()
    private fun voir(texte: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte)) }.isSuccess
    }
    private fun poster(chemin: String, corps: String) = (URL("$url/$chemin").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(corps.toByteArray()) }
        assertEquals(200, responseCode)
    }

    private fun validerLeComptage() {
        voir("Valider le comptage"); clic("Valider le comptage")
        compose.attendre("Je descends")
    }

    @Test fun remplissageUnArticleMonteQuitteLaListe() {
        reserve()
        clic("Descendre")
        compose.attendre("Valide d'abord le comptage : la descente suit la liste comptée.")
        clic("Aller au comptage")
        validerLeComptage()
        compose.attendre("× 6")
        clic("Monté")
        compose.attendre("monté par Karim")
        val l = jour().getJSONObject("items").getJSONObject("a1")
        assertEquals(true, l.getBoolean("monte")); assertEquals(6, l.getInt("qty"))
        compose.attendre("Annuler")
    }

    @Test fun comptageChronometreDeuxQuantitesValideesPuisDescente() {
        reserve()
        clic("Je commence à compter")
        compose.attendre("Comptage en cours")
        compose.onAllNodesWithContentDescription("Plus")[0].performClick()   // Naan fromage 6 → 7
        compose.attendre("7")
        compose.onAllNodesWithContentDescription("Moins")[1].performClick()  // Sauce blanche 4 → 3
        compose.waitUntil(15_000) { runCatching { jour().getJSONObject("items").getJSONObject("a2").getInt("qty") == 3 }.getOrDefault(false) }
        validerLeComptage()
        compose.attendre("× 7"); compose.attendre("× 3")
        val items = jour().getJSONObject("items")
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
        runBlocking { modele.inventaire("Farine", " ") }
        assertEquals("Stock non enregistré : Action refusée.", modele.message)
        assertEquals("5", resto.d.getJSONObject("reserve").getJSONObject("stock").getString("Farine"))
    }

    @Test fun descenteAvecUnProduitEnPlusPuisBilan() {
        for (id in listOf("a2", "a3", "a4", "a5")) poster("reserve/set", """{"id":"$id","qty":0,"from":"Karim"}""")
        reserve()
        validerLeComptage()
        clic("Monté")
        compose.attendre("monté par Karim")
        voir("Ajouter un produit"); clic("Ajouter un produit")
        clic("Farine")
        voir("Farine"); compose.attendre("× 1")
        clic("Monté")
        compose.attendre("Tout est monté")
        clic("C'est bon, j'ai tout remonté")
        clic("Terminer")
        compose.attendre("Karim est descendu", sousChaine = true)
        compose.attendre("Remonté · 2 produits")
        compose.attendre("Naan fromage × 6, Farine × 1")
        assertEquals("Tout est remonté.\nEn plus : Farine × 1", resto.d.getJSONObject("reserve").getJSONObject("dernier").getString("texte"))
    }

    @Test fun quantitesPlusDeuxFoisMoinsUneFois() {
        brancher("gerant@exemple.fr")
        compose.setContent { QuantitesReservePanel("naan-gang-bourg")() }
        compose.attendre("Naan fromage")
        val plus = { compose.onAllNodesWithContentDescription("Plus")[0].performClick() }
        plus(); compose.attendre("7")
        plus(); compose.attendre("8")
        compose.onAllNodesWithContentDescription("Moins")[0].performClick()
        compose.attendre("7")
        val a1 = resto.d.getJSONObject("reserve").getJSONArray("zones").getJSONObject(0).getJSONArray("items").getJSONObject(0)
        assertEquals(7, a1.getInt("cible"))
    }

    @Test fun ficheDeReserveRelueALaReouverture() {
        brancher("gerant@exemple.fr")
        val ouverture = mutableStateOf(0)
        compose.setContent { key(ouverture.value) { FicheReservePanel("naan-gang-bourg")() } }
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Enregistrer").assertIsEnabled() }.isSuccess }
        compose.onNode(hasSetTextAction()).performTextReplacement("Cartons à plat près de la porte")
        clic("Enregistrer")
        compose.attendre("Enregistrée.")
        ouverture.value++
        compose.waitForIdle()
        compose.attendre("Cartons à plat près de la porte")
        assertEquals("Cartons à plat près de la porte", resto.d.getJSONObject("reserve").getString("fiche"))
    }
}

/** The manager's Réserve tab (ManagerAccueil's Service) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ReserveGerantTest {
    @get:Rule(order = 0) val appliquer = Appliquer
    @get:Rule(order = 1) val serveur = ServeurLocal()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()
    @Before fun appliquerEnAttente() = compose.registerIdlingResource(Appliquer)

    private val url get() = serveur.base + "/t/" + serveur.magasin.resto("naan-gang-bourg")!!.jeton
    private fun clic(texte: String) = compose.onAllNodesWithText(texte)[0].performClick()
    private fun voir(texte: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte)) }.isSuccess
    }
    private fun poster(chemin: String, corps: String) = (URL("$url/$chemin").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(corps.toByteArray()) }
        assertEquals(200, responseCode)
    }

    @Test fun statistiquesDeLaSemaineMontrentLeRemplissage() {
        poster("reserve/compte-debut", """{"from":"Karim"}""")
        poster("reserve/compte-valide", """{"from":"Karim"}""")
        poster("reserve/descente", """{"action":"debut","from":"Karim"}""")
        poster("reserve/descente", """{"action":"fin","from":"Karim","demandes":[{"id":"a1","nom":"Naan fromage","qty":6,"monte":true}],"extras":[]}""")
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
            compose.attendre("Réserve"); clic("Réserve")
            compose.attendre("Dernier remplissage")
            voir("Commencer un nouveau comptage"); clic("Commencer un nouveau comptage")
            clic("Descendre")
            voir("Remplissage de la réserve")
            clic("Semaine")
            voir("Karim")
            compose.attendre("100 %")
        }
    }
}
