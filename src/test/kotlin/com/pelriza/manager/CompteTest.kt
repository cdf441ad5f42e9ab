/*
 * Drives the real MainActivity under Robolectric against the local server: each test launches it
 * with lancer, with or without a ready session, types into the one editable field on screen and
 * clicks by text. It then checks both the screen and the server's store: sessions, sent mail,
 * accounts and the published version.
 */
package com.pelriza.manager

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account jobs through MainActivity against the replacement server: log in, create an account, log out,
 *  session by extras, update and offline bands. */
@RunWith(RobolectricTestRunner::class)
class CompteTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    private fun saisir(valeur: String) = compose.onNode(hasSetTextAction()).performTextReplacement(valeur)
    private fun clic(texte: String) = compose.onNodeWithText(texte).performClick()
    /**
     * Reaching the manager screen is judged by the Paramètres text.
     */
    private fun attendreGerant() = compose.attendre("Paramètres")

    @Test fun connexionParMotDePasseEtMauvaisMotDePasse() {
        lancer(serveur.base).use {
            compose.attendre("Adresse e-mail")
            // Typed with spaces and capitals, yet the session is stored under the trimmed,
            // lower-case address.
            saisir(" Gerant@Exemple.fr ")
            clic("Continuer")
            compose.attendre("Bon retour !")
            saisir("faux-mot")
            clic("Se connecter")
            // A wrong password keeps the password step open with this message, so the right one
            // can be typed next.
            compose.attendre("Mauvais mot de passe. Réessaie, ou reçois un code par e-mail.")
            saisir("motdepasse")
            clic("Se connecter")
            attendreGerant()
            assertTrue(serveur.magasin.sessions.values.any { it.email == "gerant@exemple.fr" })
        }
    }

    @Test fun connexionParCodeEmaile() {
        lancer(serveur.base).use {
            compose.attendre("Adresse e-mail")
            saisir("gerant@exemple.fr")
            clic("Continuer")
            compose.attendre("Recevoir un code par e-mail")
            clic("Recevoir un code par e-mail")
            compose.attendre("Code à 6 chiffres")
            // The code comes from the last mail the server sent.
            saisir(serveur.magasin.boite.last().getString("code"))
            clic("Vérifier")
            attendreGerant()
        }
    }

    @Test fun creationDeCompteJusquAuRestaurant() {
        lancer(serveur.base).use {
            compose.attendre("Adresse e-mail")
            saisir("nouvelle@exemple.fr")
            clic("Continuer")
            // An unknown address goes straight to the emailed code, with no password step.
            compose.attendre("Bienvenue", sousChaine = true)
            saisir(serveur.magasin.boite.last().getString("code"))
            clic("Vérifier")
            compose.attendre("Dernière étape : choisis ton mot de passe.")
            saisir("court")
            // Too short a password leaves the button disabled; the longer one is stored exactly as
            // typed.
            compose.onNodeWithText("Créer mon compte").assertIsNotEnabled()
            saisir("court-assez-long")
            clic("Créer mon compte")
            compose.attendre("Crée ton restaurant")
            assertEquals("court-assez-long", serveur.magasin.compte("nouvelle@exemple.fr")!!.motDePasse)
        }
    }

    @Test fun sessionParExtraPuisDeconnexion() {
        // A session passed at launch skips login; deconnexion then clears the cached account and
        // the server's session, so the next plain launch asks for the address again.
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
            attendreGerant()
            assertTrue(Api.meEnCache() != null)
            runBlocking { Api.deconnexion() }
            assertNull(Api.meEnCache())
            assertTrue(serveur.magasin.sessions.values.none { it.email == "gerant@exemple.fr" })
        }
        lancer(serveur.base).use { compose.attendre("Adresse e-mail") }
    }

    @Test fun bandeauDeMiseAJourSeulementPourUneVersionPlusRecente() {
        serveur.magasin.version.put("versionCode", 1).put("versionName", "1.0")
        lancer(serveur.base).use {
            compose.attendre("Adresse e-mail")
            // Gives the version check time to answer before asserting the banner's absence, which
            // would otherwise pass before the banner could appear.
            Thread.sleep(1000); compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Nouvelle version", substring = true).fetchSemanticsNodes().isEmpty())
        }
        // Version 1 shows nothing; version 2 shows the banner with its versionName.
        serveur.magasin.version.put("versionCode", 2).put("versionName", "2.0")
        lancer(serveur.base).use { compose.attendre("Nouvelle version 2.0 disponible") }
    }

    @Test fun horsLigneMontreLeCacheEtSaDate() {
        // The first launch, with a session, fills the cache; the second, with the server stopped
        // and no session, runs from that cache under the offline band.
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use { attendreGerant() }
        serveur.serveur.arreter()
        lancer(serveur.base).use {
            compose.attendre("Hors ligne · données du", sousChaine = true)
            attendreGerant()
            serveur.serveur.demarrer(serveur.port)
            // Once the server is back, one successful account call drops the band within five
            // seconds.
            runBlocking { Api.monCompte() }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Hors ligne", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }
}
