/*
 * Checks that the réserve's stock screen, opened for a manager, lists this week's deliveries and
 * leads into the Livraisons screen. A delivery is first created through the raw livraisons route
 * with the manager's session cookie. The Api is then pointed at the server with the same cookie
 * before the view is composed, and voir scrolls the list until each expected text can be reached.
 */
package com.pelriza.manager

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The réserve's stock view, for whoever manages deliveries, lists the week's deliveries and opens Livraisons. */
@RunWith(RobolectricTestRunner::class)
class SemaineLivraisonsTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createComposeRule()

    /**
     * Retries for up to 15 seconds because the list may still be loading; performScrollToNode
     * throws while no node matches, and runCatching turns that into false so waitUntil tries
     * again.
     */
    private fun voir(texte: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte)) }.isSuccess
    }

    @Test fun livraisonsDeLaSemaineDansLeStockPuisLivraisons() {
        val session = serveur.session("gerant@exemple.fr")
        // A delivery note photographed this week (the photo is enough: the server creates the delivery).
        (URL("${serveur.base}/api/livraisons/naan-gang-bourg").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Cookie", session); setRequestProperty("Content-Type", "image/jpeg")
            outputStream.use { it.write(byteArrayOf(-1, -40, -1, -39)) }
            // A non-200 status fails the test here, before any UI is set up.
            assertEquals(200, responseCode)
        }
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext<Context>())
        val u = Api.BASE.toHttpUrl()
        Api.cookies.saveFromResponse(u, listOf(Cookie.parse(u, "$session; Path=/")!!))
        // The tablet URL is built by hand from base, "/t/" and the restaurant's jeton.
        val url = serveur.base + "/t/" + serveur.magasin.resto("naan-gang-bourg")!!.jeton
        compose.setContent { PileNav { ReserveServiceView(url, "naan-gang-bourg") } }
        compose.attendre("Stock")
        // Stock may appear on more than one node; the first is clicked.
        compose.onAllNodesWithText("Stock")[0].performClick()
        voir("Livraisons de la semaine")
        voir("en cours")
        voir("Bons, photos et historique")
        compose.onNodeWithText("Bons, photos et historique").performClick()
        compose.attendre("Nouvelle livraison")
    }
}
