/*
 * Drives MainActivity as the team member account of the local server's store, whose rights and
 * memberships each test sets before launching: they decide which tabs show and which restaurants
 * can be picked. Each flow is checked at both ends, on screen and in what the server recorded for
 * the restaurant (review outings, messages). The end of the messages test renders MessagesView
 * alone in a plain activity in tablet mode.
 */
package com.pelriza.manager

import android.Manifest
import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelriza.serveur.Membre
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Équipier jobs through MainActivity against the replacement server: tabs by rights, restaurant picker,
 *  logout; the review hunt (departure, return, counters); team messages, text and voice. */
@RunWith(RobolectricTestRunner::class)
class EquipierTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    private fun clic(texte: String) = compose.onNodeWithText(texte).performClick()
    /**
     * Fails, with the text itself as the message, when any node shows that exact text.
     */
    private fun absent(texte: String) = assertTrue(texte, compose.onAllNodesWithText(texte).fetchSemanticsNodes().isEmpty())
    private val bourg get() = serveur.magasin.resto("naan-gang-bourg")!!
    /**
     * Replaces the rights of the equipier's membership in place; each test calls it before
     * launching.
     */
    private fun droits(vararg d: String) { serveur.magasin.membres.first { it.compte.email == "equipier@exemple.fr" }.droits = d.toList() }
    private fun equipier() = lancer(serveur.base, serveur.session("equipier@exemple.fr"))

    @Test fun ongletsSelonLesDroitsRestaurantRetenuEtDeconnexion() {
        droits("avis", "messages")
        val m = serveur.magasin
        // A second membership, at the Lyon restaurant with messages only, so the picker has two
        // entries and Avis disappears once Lyon is chosen.
        m.membres.add(Membre(m.compte("equipier@exemple.fr")!!, m.resto("comptoir-lyon")!!, "equipier", listOf("messages")))
        equipier().use {
            compose.attendre("Le Comptoir de Bourg")
            compose.attendre("Avis du jour")
            compose.onNodeWithText("Messages").assertExists()
            clic("Le Comptoir de Bourg")
            compose.attendre("Le Comptoir de Lyon")
            clic("Le Comptoir de Lyon")
            compose.attendre("Aucun message aujourd'hui.")
            absent("Avis")
        }
        // A second launch opens straight on Lyon, so the chosen restaurant is kept across
        // launches; logout sits behind the Compte button.
        equipier().use {
            compose.attendre("Aucun message aujourd'hui.")
            compose.onNodeWithText("Le Comptoir de Lyon").assertExists()
            compose.onNodeWithContentDescription("Compte").performClick()
            compose.attendre("Déconnexion")
            clic("Déconnexion")
            compose.attendre("Adresse e-mail")
        }
    }

    @Test fun chasseAuxAvisDepartRetourEtCompteurs() {
        droits("avis")
        // A monthly goal of 60; the webhook then brings two reviews, at 5 and 2 stars, shown as 2
        // / 60 with the 2-star one counted as bad.
        bourg.d.put("objectifAvisMois", 60)
        val avis = JSONArray().put(JSONObject().put("id", "a1").put("stars", 5)).put(JSONObject().put("id", "a2").put("stars", 2))
        // Posted straight to the webhook, without any session.
        val cx = URL("${serveur.base}/api/webhooks/avis/naan-gang-bourg").openConnection() as HttpURLConnection
        cx.requestMethod = "POST"; cx.doOutput = true
        cx.outputStream.use { it.write(JSONObject().put("avis", avis).toString().toByteArray()) }
        assertEquals(200, cx.responseCode)
        equipier().use {
            compose.attendre("2 / 60 ce mois")
            compose.onNodeWithText("  · 1 mauvais").assertExists()
            compose.onNodeWithText("0 scans aujourd'hui").assertExists()
            clic("Chercher des avis")
            compose.attendre("Qui part chercher des avis ?")
            // Choosing two people and starting writes one depart entry naming both.
            clic("Claire"); clic("Karim"); clic("C'est parti")
            compose.attendre("Bonne chasse aux avis ! Touche l'étoile à ton retour.")
            val depart = bourg.liste("avisSorties").getJSONObject(0)
            assertEquals("depart", depart.getString("type"))
            assertEquals(listOf("Claire", "Karim"), depart.getJSONArray("noms").textes())
            compose.attendre("Avis en cours")
            clic("Avis en cours")
            compose.attendre("Retour de Claire, Karim : combien de scans ?")
            // Picking 3 and validating records the return, credits the pair and raises the day's
            // count from 0 to 3 scans.
            compose.onNode(hasText("3") and hasClickAction()).performClick(); clic("Valider")
            compose.attendre("Claire, Karim : 3 scans, merci !")
            compose.attendre("3 scans aujourd'hui")
            compose.attendre("Chercher des avis")

            // A departure with nobody chosen is noted, but its return has nobody to credit: refused.
            clic("Chercher des avis")
            compose.attendre("Qui part chercher des avis ?")
            clic("C'est parti")
            compose.attendre("Avis en cours")
            clic("Avis en cours")
            compose.attendre("Retour : combien de scans ?")
            compose.onNode(hasText("1") and hasClickAction()).performClick(); clic("Valider")
            compose.attendre("Pas enregistré")
            compose.onNodeWithText("Retour : combien de scans ?").assertExists()
            // Three entries: the first departure and its return, plus the nameless departure; the
            // refused return adds none, and the day's count stays at 3.
            assertEquals(3, bourg.liste("avisSorties").length())
            compose.onNodeWithText("3 scans aujourd'hui").assertExists()
        }
    }

    @Test fun messageTexteEtMessageVocal() {
        droits("messages")
        equipier().use {
            compose.attendre("Messages")
            clic("Messages") // after Pertes
            compose.attendre("Aucun message aujourd'hui.")
            compose.onNode(hasSetTextAction()).performTextReplacement("Bonjour l'équipe")
            compose.onNodeWithContentDescription("Envoyer").performClick()
            compose.attendre("Bonjour l'équipe")
            val texte = bourg.liste("messages").getJSONObject(0)
            // The message is stored under the member's name, Karim, and marked as not from a
            // manager.
            assertEquals("Karim", texte.getString("from"))
            assertEquals(false, texte.getBoolean("manager"))

            // Robolectric's recorder writes no file: the test stands in for the microphone.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            compose.onNodeWithContentDescription("Enregistrer un vocal").performClick()
            compose.attendre("Enregistrement…")
            val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 77, 52, 65, 32)
            // Written to the file the app sends as the recording, while the recording screen is
            // showing.
            MessageVocal.fichier("enregistrement").writeBytes(clip)
            compose.onNodeWithContentDescription("Envoyer le vocal").performClick()
            compose.attendre("Message vocal", sousChaine = true)
            val vocal = bourg.liste("messages").getJSONObject(1)
            assertEquals("voice", vocal.getString("kind"))
            val id = vocal.getString("id")
            // Once sent, neither the recording nor a local copy under the message id is left, so
            // playback has to fetch the clip from the server.
            assertTrue(!MessageVocal.fichier("enregistrement").exists() && !MessageVocal.fichier(id).exists())

            // Playback fetches the clip back from the server, then plays it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MessageVocal.fichier(id).absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
            var lecteur: MediaPlayer? = null
            // Captures the player the app creates, so the wait below can see it playing.
            ShadowMediaPlayer.setCreateListener { p, _ -> lecteur = p }
            compose.onNodeWithContentDescription("Écouter").performClick()
            // Each check runs the main looper's pending work, which lets preparation and start
            // complete.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); lecteur?.isPlaying == true }
            // The downloaded file must match the bytes that were sent.
            assertArrayEquals(clip, MessageVocal.fichier(id).readBytes())
        }
        // The tablet's tab, as its dispatcher calls it: the team side, the sender's name shown.
        Apparence.tablette = true
        try {
            // MessagesView on its own, given the screen URL and false, with tablet mode set only
            // for this block and reset in finally so later tests get the phone layout.
            ActivityScenario.launch(ComponentActivity::class.java).use { s ->
                s.onActivity { it.setContent { ThemeKP(true) { MessagesView(serveur.magasin.ecranUrl(bourg, serveur.base), false) } } }
                compose.attendre("Bonjour l'équipe")
                // On the tablet, each message shows its sender's name before the separator.
                compose.attendre("Karim · ", sousChaine = true)
            }
        } finally { Apparence.tablette = false }
    }
}
