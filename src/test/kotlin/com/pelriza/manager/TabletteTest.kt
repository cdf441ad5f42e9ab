/*
 * Runs the full app as the seeded tablet account, and once as the kitchen account, against the
 * local server. It covers the tabs, the wait view fed by till orders, the emergency call, the
 * courier announcement, the meal question, settings that survive a relaunch and the large clock.
 * Orders and announcements arrive through poster, a plain JSON POST helper. Server-side data is
 * changed directly through resto before launching so the app opens in a known state, and all tests
 * but the meal one call sansService first.
 */
package com.pelriza.manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** POST JSON to the replacement server, as the till, Uber or the tablet would. */
fun poster(url: String, corps: JSONObject): JSONObject {
    // No cookie is sent; the till and announcement routes are reached by the restaurant's jeton in
    // the path.
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.outputStream.use { it.write(corps.toString().toByteArray()) }
    // Statuses of 400 and above are read from errorStream so failing calls still return their
    // body, with the status added under code.
    val flux = if (c.responseCode < 400) c.inputStream else c.errorStream
    return JSONObject(flux.bufferedReader().readText()).put("code", c.responseCode)
}

/** The restaurant's tablet (G1-G7) and its Attente (C1), through MainActivity as the seeded tablet account. */
@RunWith(RobolectricTestRunner::class)
class TabletteTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the restaurant again from the store.
     */
    private val resto get() = serveur.magasin.resto("naan-gang-bourg")!!
    private fun caisse(corps: JSONObject) = poster("${serveur.base}/caisse/${resto.jeton}/commande", corps)
    private fun tablette(email: String = "tablette@exemple.fr") = lancer(serveur.base, serveur.session(email))
    /**
     * True when no node contains texte as a substring; used to prove a screen or prompt has gone.
     */
    private fun absent(texte: String) = compose.onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isEmpty()
    private fun clic(texte: String) = compose.onAllNodesWithText(texte).onFirst().performClick()

    /** No service window near now, so no meal question covers the screen. */
    private fun sansService() { resto.d.put("fermetures", JSONObject().put("semaine", JSONArray(listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")))) }

    @Test fun tabletteSombreAvecSesOngletsEtCuisineSeulementAttente() {
        sansService()
        tablette().use {
            compose.attendre("Chercher des avis")
            assertTrue(Apparence.tablette)
            // The tablet account must show every section title except attente; the kitchen account
            // below must show none of them.
            SECTIONS.filter { it.id != "attente" }.forEach { compose.attendre(it.titre) }
        }
        tablette("cuisine@exemple.fr").use {
            compose.attendre("Écran cuisine", sousChaine = true)
            assertTrue(absent("Chercher des avis") && absent("Repas"))
            SECTIONS.filter { it.id != "attente" }.forEach { assertTrue(absent(it.titre)) }
        }
    }

    @Test fun attenteSuitLesCommandesDeLaCaisse() {
        sansService()
        val maintenant = System.currentTimeMillis()
        // A started six minutes ago and B two minutes ago, neither with an end time, so both count
        // as in the kitchen.
        caisse(JSONObject().put("id", "A").put("num", 41).put("s", maintenant - 6 * 60_000).put("montant", 1250))
        caisse(JSONObject().put("id", "B").put("num", 42).put("s", maintenant - 2 * 60_000).put("montant", 900))
        tablette().use {
            compose.attendre("6:0", sousChaine = true)
            // The count is the text node right after "En cuisine"; if that label is missing,
            // indexOf gives -1 and the first text is compared instead.
            compose.waitUntil(10_000) { compose.textes().let { t -> t.getOrNull(t.indexOf("En cuisine") + 1) == "2" } }
            // Posting A again with only an end time finishes it, so the longest wait falls to B's
            // two minutes and the count to 1.
            caisse(JSONObject().put("id", "A").put("e", System.currentTimeMillis()))
            compose.attendre("2:0", sousChaine = true)
            compose.waitUntil(10_000) { compose.textes().let { t -> t.getOrNull(t.indexOf("En cuisine") + 1) == "1" } }
        }
    }

    @Test fun appelDUrgenceEnvoyeAvecSonMotif() {
        sansService()
        tablette().use {
            compose.attendre("Relie ta caisse")
            // Holding for 2500 ms of event time before release makes the long press the Urgence
            // button needs.
            compose.onAllNodesWithText("Urgence").onFirst().performTouchInput { down(center); advanceEventTime(2500); up() }
            compose.attendre("Qui appelle ?")
            clic("Karim")
            clic("Besoin de renfort en cuisine")
            compose.attendre("Appel envoyé — on vient t'aider")
            compose.attendre("Appel en cours")
            val u = resto.d.getJSONObject("urgence")
            assertEquals("Karim" to "Besoin de renfort en cuisine", u.getString("nom") to u.getString("motif"))
        }
    }

    @Test fun livreurUberAnnoncePleinEcranPuisFerme() {
        sansService()
        tablette().use {
            compose.attendre("Chercher des avis")
            // Posted while the app is open, so the announcement must arrive live.
            poster("${serveur.base}/caisse/${resto.jeton}/uber", JSONObject().put("name", "Commande 1234"))
            compose.attendre("Livreur Uber arrivé")
            clic("Commande 1234")
            compose.waitUntil(5_000) { absent("Livreur Uber arrivé") }
        }
    }

    @Test fun questionDuRepasRepousseePuisRepondue() {
        // Today's service window opens 30 minutes from now and closes at 23:59; dayOfWeek.value is
        // 1 for Monday, so value - 1 indexes the French day names.
        val debut = LocalDateTime.now().plusMinutes(30)
        val jour = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")[debut.dayOfWeek.value - 1]
        resto.objet("valeurs").put("horaires", JSONObject().put(jour, JSONArray().put(JSONObject().put("service", "midi")
            .put("debut", "%02d:%02d".format(debut.hour, debut.minute)).put("fin", "23:59"))))
        tablette().use {
            compose.attendre("Repas du midi : qui mange ?")
            clic("Plus tard")
            compose.attendre("On te redemande dans 15 min")
            assertTrue(absent("qui mange ?"))
            clic("Repas")
            compose.attendre("Repas du midi : qui mange ?")
            clic("Karim")
            // The choice must reach the server's repas list before the confirmation is clicked.
            compose.waitUntil(10_000) { resto.liste("repas").toString().contains("Karim") }
            clic("C'est noté")
            compose.waitUntil(5_000) { absent("qui mange ?") }
        }
    }

    /**
     * Two launches: the first turns off the first sound toggle and checks Sons directly; the
     * second proves the setting survived the relaunch, then logging out must clear the tablet
     * appearance.
     */
    @Test fun sonCoupeResteCoupeEtDeconnexion() {
        sansService()
        tablette().use {
            compose.attendre("Chercher des avis")
            clic("Réglages")
            compose.attendre("Réglages de la tablette")
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            assertFalse(Sons.actif(Sons.LISTE[0].first))
        }
        tablette().use {
            compose.attendre("Chercher des avis")
            clic("Réglages")
            compose.attendre("Réglages de la tablette")
            compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
            clic("Se déconnecter de cette tablette")
            compose.attendre("Adresse e-mail")
            assertFalse(Apparence.tablette)
        }
    }

    @Test fun horlogeOuvreLaGrandeHeure() {
        sansService()
        tablette().use {
            compose.attendre("Chercher des avis")
            // The clock is found as any text in HH:MM form; opening it must show a time with
            // seconds.
            compose.onAllNodes(SemanticsMatcher("heure") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d\\d:\\d\\d")) } == true }).onFirst().performClick()
            compose.waitUntil(5_000) { compose.textes().any { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) } }
        }
    }
}
