/*
 * Launches MainActivity as the gérant or as a new account against the in-process server and checks
 * the home screen: the chosen restaurant, a stacked settings screen closed by system back, the
 * rule that one Service tab stays visible, restaurant creation, the dark appearance and the
 * waiting-time chart. Persistence is tested by closing the first scenario and calling lancer again
 * with the same server and session, so only what the app stored carries over. Setup that the
 * screen cannot do is written straight into the store before launch.
 */
package com.pelriza.manager

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Manager home through MainActivity against the replacement server: restaurant picker, Service tabs,
 *  the Nav stack, restaurant creation, appearance. */
@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This helper neither waits nor scrolls: the text must already be on screen and unique.
     */
    private fun clic(texte: String) = compose.onNodeWithText(texte).performClick()
    private fun saisir(indice: String, valeur: String) =
        compose.onNode(hasSetTextAction() and hasText(indice)).performTextReplacement(valeur)
    private fun absent(texte: String) = compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isEmpty()
    /**
     * Sends back through the activity's dispatcher, the route the system back gesture takes,
     * instead of using the on-screen Retour arrow.
     */
    private fun retourSysteme(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun choixDuRestaurantGardeApresRedemarrage() {
        val session = serveur.session("gerant@exemple.fr")
        lancer(serveur.base, session).use {
            compose.attendre("Le Comptoir de Bourg")
            clic("Le Comptoir de Bourg")
            compose.attendre("Le Comptoir de Lyon")
            clic("Le Comptoir de Lyon")
            // Waiting for Bourg to disappear makes sure the switch has finished before the
            // scenario closes.
            compose.waitUntil(5_000) { absent("Le Comptoir de Bourg") }
        }
        lancer(serveur.base, session).use {
            compose.attendre("Le Comptoir de Lyon")
            // waitForIdle lets any late recomposition happen first, so a restored Bourg would be
            // caught by the check below.
            compose.waitForIdle()
            assertTrue(absent("Le Comptoir de Bourg"))
        }
    }

    @Test fun ecranEmpileMontreSonTitreEtLeRetourLeFerme() {
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use { s ->
            compose.attendre("Paramètres")
            clic("Paramètres")
            compose.onNodeWithText("Onglets de l'appli").performScrollTo().performClick()
            compose.attendre("Choisis ce qui apparaît dans Service.")
            compose.onNodeWithContentDescription("Retour").assertExists()
            retourSysteme(s)
            compose.attendre("Les onglets affichés en haut du Service")
            assertTrue(absent("Choisis ce qui apparaît dans Service."))
        }
    }

    @Test fun leDernierOngletDuServiceNePeutPasEtreMasque() {
        // As a gérant (not the manager), Messages is an ordinary row: Avis, Messages and Réserve hide, Attente stays.
        serveur.magasin.membres.filter { it.compte.email == "gerant@exemple.fr" }.forEach { it.role = "gerant" }
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
            compose.attendre("Paramètres")
            clic("Paramètres")
            compose.onNodeWithText("Onglets de l'appli").performScrollTo().performClick()
            compose.attendre("Attente")
            val interrupteurs = compose.onAllNodes(isToggleable())
            val n = interrupteurs.fetchSemanticsNodes().size
            // Every switch is tapped once, in order; the last tap must be refused, since it would
            // hide the last visible tab.
            for (i in 0 until n) interrupteurs[i].performClick()
            interrupteurs[n - 1].assertIsOn()
            // Filtering out empty pieces makes an empty preference count as 0, because
            // "".split(",") yields one empty string; with four switches, three hidden names are
            // expected.
            assertEquals(n - 1, (Api.prefs.getString("ecransMasques", "") ?: "").split(",").filter { it.isNotEmpty() }.size)
        }
    }

    @Test fun creationDuRestaurantPuisAccueilDuGerant() {
        serveur.magasin.nouveauCompte("neuf@exemple.fr", "motdepasse")
        lancer(serveur.base, serveur.session("neuf@exemple.fr")).use {
            compose.attendre("Crée ton restaurant")
            saisir("Ton prénom", "Léa")
            saisir("Ville", "Lyon")
            // The button stays disabled while the restaurant name is empty, even with the first
            // name and the city filled in.
            compose.onNodeWithText("Créer mon restaurant").assertIsNotEnabled()
            saisir("Nom du restaurant", "Chez Léa")
            clic("Créer mon restaurant")
            compose.attendre("Chez Léa")
            compose.attendre("Paramètres")
        }
        // The store is expected to hold the new restaurant under chez-lea-lyon; !! fails
        // otherwise.
        val r = serveur.magasin.resto("chez-lea-lyon")!!
        // === compares the member's restaurant with the stored object by identity.
        assertTrue(serveur.magasin.membres.any { it.resto === r && it.compte.email == "neuf@exemple.fr" && it.role == "manager" })
        assertEquals("Léa", serveur.magasin.compte("neuf@exemple.fr")!!.prenom)
    }

    /**
     * NATIVE graphics let Robolectric draw real pixels, which fondSombre samples.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun apparenceSombreGardeeApresRedemarrage() {
        val session = serveur.session("gerant@exemple.fr")
        lancer(serveur.base, session).use { s ->
            compose.attendre("Paramètres")
            assertFalse(fondSombre(s))
            clic("Paramètres")
            compose.onNodeWithText("Apparence").performScrollTo().performClick()
            clic("Sombre")
            compose.waitForIdle()
            assertTrue(fondSombre(s))
        }
        lancer(serveur.base, session).use { s ->
            compose.attendre("Paramètres")
            assertTrue(fondSombre(s))
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun courbeDAttenteDessineeAvecLHabituelDeLaSemaineDerniere() {
        // Today's service runs all day; an order is in the kitchen, and one was served last week at that time: the
        // real curve with its "Habituel" band.
        val r = serveur.magasin.resto("naan-gang-bourg")!!
        val jour = LocalDate.parse(jourService())
        // dayOfWeek.value runs from 1 for Monday to 7, so LONGS_JOURS is indexed from Monday at 0;
        // one midi service from 05:00 to 23:59 covers nearly the whole day.
        r.objet("valeurs").put("horaires", JSONObject().put(LONGS_JOURS[jour.dayOfWeek.value - 1],
            JSONArray().put(JSONObject().put("service", "midi").put("debut", "05:00").put("fin", "23:59"))))
        val debut = jour.atTime(5, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Ten minutes ago, clamped to 05:00–23:00 of the service day: on a service day whose 05:00
        // is still ahead, t becomes 05:00; 18 h after debut stays before the 23:59 end.
        val t = (System.currentTimeMillis() - 10 * 60_000).coerceIn(debut, debut + 18 * 3_600_000)
        fun caisse(c: JSONObject) = poster("${serveur.base}/caisse/${r.jeton}/commande", c)
        // Order x started exactly 7 days (7 × 86 400 000 ms) before t and ended 20 minutes later,
        // giving last week's value; order a started at t and has no end, so it is still in the
        // kitchen.
        caisse(JSONObject().put("id", "x").put("num", 7).put("s", t - 7 * 86_400_000).put("e", t - 7 * 86_400_000 + 20 * 60_000))
        caisse(JSONObject().put("id", "a").put("num", 8).put("s", t))
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use { s ->
            compose.attendre("Habituel", sousChaine = true)
            compose.waitForIdle()
            // The test passes if drawing the screen with the curve raises nothing.
            s.dessin()
        }
    }

    /** Is the screen's background (lower middle) dark? */
    private fun fondSombre(s: ActivityScenario<MainActivity>): Boolean {
        compose.waitForIdle()
        val image = s.dessin()
        // Samples the pixel at mid-width, three quarters down, and calls it dark when R+G+B is
        // under 240, an average channel below 80: 0x121212 sums to 54 and counts as dark, while
        // 0xEEEEEE sums to 714 and does not.
        val p = image.getPixel(image.width / 2, image.height * 3 / 4)
        return android.graphics.Color.red(p) + android.graphics.Color.green(p) + android.graphics.Color.blue(p) < 3 * 80
    }
}
