/*
 * Drives the outage and reference screens under Robolectric against a local server rule. Each test
 * checks what the Compose views show and what the server's restaurant data holds afterwards. Two
 * top-level helpers prepare the traffic: connecter points the app's Api at the server, stores a
 * session cookie for an account and returns the tablet URL, while appel sends raw JSON requests so
 * a test can seed data or read data.json outside the UI. Tests connect and seed before calling
 * setContent, and rup() reads the stored ruptures object directly for the final assertions.
 */
package com.pelriza.manager

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sets up the app's Api for [email] (as MainActivity does with its extras) and returns the tablet URL. */
fun ServeurLocal.connecter(email: String): String {
    // Points the shared Api object at this server; the cookie saved below is keyed to the same
    // base URL, so requests the views make through Api carry the session.
    Api.BASE = base
    Api.init(ApplicationProvider.getApplicationContext())
    val url = base.toHttpUrl()
    // Cookie.parse returns null for a header it cannot parse, hence the !!; Path=/ makes the
    // cookie match every route under the base, and Max-Age=86400 gives it one day's lifetime.
    Api.cookies.saveFromResponse(url, listOf(Cookie.parse(url, session(email) + "; Path=/; Max-Age=86400")!!))
    // The returned URL is the root tests hand to the views and extend with routes such as
    // "/references" and "/data.json".
    return magasin.ecranUrl(magasin.resto("naan-gang-bourg")!!, base)
}

/** A JSON call to the server as [email] would make it (data set up through the routes). */
fun ServeurLocal.appel(chemin: String, corps: JSONObject, email: String? = null, methode: String = "POST"): JSONObject {
    // A chemin starting with "http", such as the tablet URL plus a route, is used as is; any other
    // is joined to base, so "api/x" becomes "$base/api/x".
    val c = java.net.URL(if (chemin.startsWith("http")) chemin else "$base/$chemin").openConnection() as java.net.HttpURLConnection
    c.requestMethod = methode
    // With email null no Cookie header is set at all; otherwise the raw session value is the
    // header.
    email?.let { c.setRequestProperty("Cookie", session(it)) }
    // GET sends no body and ignores corps, which is why callers pass an empty JSONObject; in
    // HttpURLConnection, setting doOutput would turn a GET into a POST.
    if (methode != "GET") {
        c.doOutput = true
        c.outputStream.use { it.write(corps.toString().toByteArray()) }
    }
    // Statuses of 400 and above are read from errorStream because inputStream throws on them, so
    // failing calls still return a parsed body.
    val texte = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    // An empty body becomes "{}", so the result always carries at least code; a "code" key in the
    // body would be overwritten by the status.
    return JSONObject(texte.ifEmpty { "{}" }).put("code", c.responseCode)
}

/** C5: outages and references, through the views as the équipier tab, the manager and the tablet call them. */
@RunWith(RobolectricTestRunner::class)
class RupturesTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createComposeRule()
    @get:Rule val dialogues = DialoguesRedessines()

    private fun clic(texte: String) = compose.onNodeWithText(texte).performClick()
    /**
     * Reads the ruptures object straight from the server's magasin, not over HTTP, so assertions
     * check what was stored rather than what a view shows.
     */
    private fun rup() = serveur.magasin.resto("naan-gang-bourg")!!.d.getJSONObject("ruptures")

    /**
     * Team-member flow: a seeded reference is found by a lowercase prefix, marked out of stock and
     * later restocked; it must appear in data.json's ruptures.out in between and be gone from the
     * store at the end.
     */
    @Test fun miseEnRuptureListeePuisRemiseEnStock() {
        val url = serveur.connecter("equipier@exemple.fr")
        serveur.appel("$url/references", JSONObject().put("action", "add").put("name", "Frites").put("cat", "Accompagnements"))
        compose.setContent { PileNav { RupturesView(url, true) } }
        compose.attendre("Aucune rupture en cours.")
        // onNode requires exactly one match, so the search box must be the only text field on
        // screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("fri")
        compose.attendre("Frites")
        clic("En rupture")
        compose.attendre("Rupture")
        compose.attendre("par Karim", sousChaine = true)
        // What the tablet's announcement reads: the outage in data.json.
        val out = serveur.appel("$url/data.json", JSONObject(), methode = "GET").getJSONObject("ruptures").getJSONArray("out")
        assertEquals("Frites", out.getJSONObject(0).getString("name"))
        clic("Frites")
        clic("Remettre en stock")
        compose.attendre("Aucune rupture en cours.")
        // out is emptied by the restock rather than keeping a cleared entry.
        assertEquals(0, rup().getJSONArray("out").length())
    }

    /**
     * An unknown name creates a request instead of an outage, so out stays empty; after switching
     * to the manager view, linking the request to the existing reference creates the outage and
     * empties demandes.
     */
    @Test fun nomInconnuDevientUneDemandeQueLeGerantRelie() {
        val url = serveur.connecter("equipier@exemple.fr")
        serveur.appel("$url/references", JSONObject().put("action", "add").put("name", "Frites"))
        val gerant = mutableStateOf(false)
        // gerant is snapshot state read inside setContent, so setting it later swaps the composed
        // view without a second setContent.
        compose.setContent { PileNav { if (gerant.value) RupturesView(url, reduit = false, complet = true) else RupturesView(url, true) } }
        compose.attendre("Aucune rupture en cours.")
        compose.onNode(hasSetTextAction()).performTextReplacement("frites maison")
        clic("« frites maison » n'est pas dans la liste : demander de l'ajouter")
        compose.attendre("n'est pas une référence : demande envoyée", sousChaine = true)
        assertEquals(0, rup().getJSONArray("out").length())
        // Saves the manager's session cookie before the switch, so the manager view's requests are
        // made as the manager.
        serveur.connecter("gerant@exemple.fr")
        gerant.value = true
        compose.attendre("Demandes de référence (1)")
        clic("C'est « Frites » : relier")
        compose.attendre("Rupture")
        assertEquals("Frites", rup().getJSONArray("out").getJSONObject(0).getString("name"))
        assertEquals(0, rup().getJSONArray("demandes").length())
    }

    /**
     * Manager flow for a product disabled through the borne route: it is listed without a reason,
     * choosing a reason stores its text and author under ruptures.auto.items, and Annuler puts it
     * back among the disabled products.
     */
    @Test fun raisonDonneePourUnProduitDesactiveSurLaBorne() {
        val url = serveur.connecter("gerant@exemple.fr")
        serveur.appel("$url/borne", JSONObject().put("desactives", org.json.JSONArray().put("+ Coca")))
        compose.setContent { PileNav { RupturesView(url, reduit = false, complet = true) } }
        compose.attendre("Désactivé sur la borne (1)")
        compose.attendre("Pas encore de raison donnée")
        clic("Raison")
        clic("Problème (machine, autre)")
        compose.attendre("Pas vendus jusqu'à nouvel ordre")
        // Index 0 is the only item, since exactly one product was disabled.
        val item = rup().getJSONObject("auto").getJSONArray("items").getJSONObject(0)
        assertEquals("Problème (machine, autre)", item.getJSONObject("reason").getString("text"))
        // by holds the display name tied to the session's account, not its email.
        assertEquals("Claire", item.getJSONObject("reason").getString("by"))
        // « Annuler » on a held product sends it back to the disabled list.
        clic("Annuler")
        compose.attendre("Désactivé sur la borne (1)")
    }

    /**
     * Reference lifecycle from an empty list: add, rename through a field prefilled with the
     * current name, then delete; stock in the store must reflect the rename and end empty.
     */
    @Test fun referenceAjouteeRenommeeSupprimee() {
        val url = serveur.connecter("gerant@exemple.fr")
        compose.setContent { PileNav { ReferencesView(url) {} } }
        compose.attendre("Aucune référence.")
        compose.onNode(hasSetTextAction() and hasText("Nom")).performTextReplacement("Tenders")
        clic("Ajouter")
        compose.attendre("Tenders")
        clic("Tenders")
        clic("Renommer")
        // The rename field is found by its current text, which tells it apart from the Nom field.
        compose.onNode(hasSetTextAction() and hasText("Tenders")).performTextReplacement("Tenders épicés")
        clic("Valider")
        compose.attendre("Tenders épicés")
        assertEquals("Tenders épicés", rup().getJSONArray("stock").getJSONObject(0).getString("name"))
        clic("Tenders épicés")
        clic("Supprimer")
        // Supprimer is clicked twice, the second time on the confirmation the first brings up.
        clic("Supprimer")
        compose.attendre("Aucune référence.")
        assertEquals(0, rup().getJSONArray("stock").length())
    }

    /**
     * RupturesAuto is composed alone with two disabled products and an empty checked list;
     * choosing one product and the hold option must mark only that product as held in data.json.
     */
    @Test fun ruptureAutomatiquePriseEnChargeSurLaTablette() {
        val url = serveur.connecter("tablette@exemple.fr")
        serveur.appel("$url/borne", JSONObject().put("desactives", org.json.JSONArray().put("Coca").put("Tenders")))
        val cochees = mutableStateListOf<String>()
        compose.setContent { RupturesAuto(listOf("Coca", "Tenders"), cochees, rememberCoroutineScope(), url) }
        clic("Coca")
        clic("Pas vendu jusqu'à nouvel ordre")
        // The test relies on cochees being cleared after the hold request, so waiting for the
        // empty list lets that request finish before data.json is read.
        compose.waitUntil(10_000) { cochees.isEmpty() }
        val data = serveur.appel("$url/data.json", JSONObject(), methode = "GET").getJSONObject("ruptures")
        val items = data.getJSONObject("auto").getJSONArray("items")
        assertTrue(items.getJSONObject(0).getBoolean("held"))
        // Items keep the order sent to the borne route, so index 1 is the product that was never
        // chosen.
        assertEquals(false, items.getJSONObject(1).getBoolean("held"))
    }
}
