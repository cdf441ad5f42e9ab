/*
 * Opens Paramètres in MainActivity as the seeded manager and checks that settings edited on screen
 * reach the server store and are read back after the screen reopens. parametres launches with the
 * manager's session, waits for the first row so the list has loaded, runs the test body, then
 * closes the scenario. attendreServeur polls the store under its monitor until the app's writes
 * arrive.
 */
package com.pelriza.manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paramètres through MainActivity as the seeded manager: informations, settings groups, service hours and
 *  closures, notifications. */
@RunWith(RobolectricTestRunner::class)
class ParametresTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each read goes back to the store instead of keeping an object that later
     * lookups would not see.
     */
    private val bourg get() = serveur.magasin.resto("naan-gang-bourg")!!
    // Les lignes des Paramètres dépassent l'écran d'un téléphone : on les fait défiler quand elles défilent.
    private fun clic(texte: String) = compose.onNodeWithText(texte).run { try { performScrollTo() } catch (_: AssertionError) {}; performClick() }
    private fun retour() = compose.onNodeWithContentDescription("Retour").performClick()
    /**
     * Indexes all toggleable nodes in tree order, so the hours test depends on the order in which
     * the switches are laid out.
     */
    private fun bascule(i: Int) = compose.onAllNodes(isToggleable())[i]
    /**
     * This is the synchronized(lock, block) form: condition runs while holding the store's
     * monitor.
     */
    private fun attendreServeur(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(serveur.magasin, condition) }

    private fun parametres(bloc: () -> Unit) = lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
        compose.attendre("Paramètres")
        clic("Paramètres")
        compose.attendre("Informations et fiche Google")
        bloc()
    }

    @Test fun nomChangeMontreDansLeChoixDuRestaurant() = parametres {
        clic("Informations et fiche Google")
        compose.onNode(hasSetTextAction() and hasText("Le Comptoir de Bourg")).performTextReplacement("Le Comptoir de Brou")
        clic("Enregistrer")
        compose.attendre("Informations enregistrées.")
        retour()
        // Back on the main screen, the restaurant picker shows the new name, not only the form.
        compose.attendre("Le Comptoir de Brou")
        assertEquals("Le Comptoir de Brou", bourg.nom)
    }

    @Test fun seuilEtBasculeGardesApresReouverture() = parametres {
        clic("Attente")
        compose.attendre("7 min")
        // The first Plus belongs to the first threshold on the Attente screen, shown as 7 min; one
        // click makes it 8 (objectifMin).
        compose.onAllNodesWithContentDescription("Plus")[0].performClick()
        attendreServeur { bourg.objet("valeurs").optInt("objectifMin") == 8 }
        retour()
        clic("Écrans du restaurant")
        compose.attendre("Bouton repas")
        compose.basculer("Bouton repas", false)
        // Waits for the key to exist before checking its value; optBoolean would read a missing
        // key as false and let the test pass too early.
        attendreServeur { bourg.objet("valeurs").has("repasActif") }
        assertFalse(bourg.objet("valeurs").getBoolean("repasActif"))
        retour()
        clic("Écrans du restaurant")
        compose.attendre("Bouton repas")
        // After the screen is reopened the switch is still off.
        compose.bascule("Bouton repas").assertIsOff()
        retour()
        clic("Attente")
        // Reopening Attente shows 8 min, so the threshold saved earlier was kept.
        compose.attendre("8 min")
    }

    @Test fun horairesSemaineEtJourDeFermeture() = parametres {
        clic("Attente")
        clic("Horaires de service")
        compose.attendre("Fermetures exceptionnelles")
        // Par jour : « Fermé », midi, soir. Mardi soir coupé, puis lundi fermé chaque semaine.
        bascule(5).performClick()
        bascule(0).performClick()
        compose.attendre("Fermé chaque lundi", sousChaine = true)
        clic("Enregistrer")
        // Selon les jours is the summary shown once the days no longer share the same hours.
        compose.attendre("Selon les jours")
        val horaires = bourg.objet("valeurs").getJSONObject("horaires")
        // Tuesday keeps only its midi service, while Wednesday still has both default services.
        assertEquals("[midi]", (0 until horaires.getJSONArray("mardi").length()).map { horaires.getJSONArray("mardi").getJSONObject(it).getString("service") }.toString())
        assertEquals(2, horaires.getJSONArray("mercredi").length())
        // The weekly closure list holds lundi alone.
        assertEquals("[\"lundi\"]", bourg.objet("fermetures").getJSONArray("semaine").toString())

        clic("Horaires de service")
        compose.attendre("Ajouter un jour de fermeture")
        compose.onNodeWithText("Ajouter un jour de fermeture").performScrollTo().performClick()
        // Takes the first clickable node whose text contains 15 as that day in the picker, so the
        // stored date must end in -15.
        compose.onAllNodes(hasClickAction() and hasText("15", substring = true))[0].performClick()
        compose.onNodeWithText("Ajouter").performClick()
        attendreServeur { bourg.objet("fermetures").getJSONArray("dates").length() == 1 }
        assertTrue(bourg.objet("fermetures").getJSONArray("dates").getJSONObject(0).getString("date").endsWith("-15"))
        // Le seul bouton sans texte ni description de l'écran : retirer la date.
        compose.onNode(hasClickAction() and SemanticsMatcher("sans texte") { n ->
            listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.ToggleableState).none { n.config.contains(it) } })
            .performScrollTo().performClick()
        // Removing the date empties the dates list on the server.
        attendreServeur { bourg.objet("fermetures").getJSONArray("dates").length() == 0 }
    }

    @Test fun notificationCoupeeGardeePourLeCompte() = parametres {
        clic("Notifications")
        compose.attendre("Nouvel avis Google")
        compose.basculer("Nouvel avis Google", false)
        val compte = serveur.magasin.compte("gerant@exemple.fr")!!
        // Waits for the avis key, so the false check reads the saved value and not a missing one.
        attendreServeur { compte.notifs.has("avis") }
        assertFalse(compte.notifs.getBoolean("avis"))
    }

    @Test fun ongletMasqueQuitteLeServiceEtMessagesDuGerant() = parametres {
        clic("Onglets de l'appli")
        compose.attendre("Messages de l'équipe")
        compose.basculer("Avis", false)
        compose.basculer("Messages de l'équipe", true)   // pour le gérant
        val compte = serveur.magasin.compte("gerant@exemple.fr")!!
        // optBoolean stays false until the server stores messages as true for the manager's
        // account.
        attendreServeur { compte.notifs.optBoolean("messages") }
        clic("Service")
        compose.attendre("Messages")
        // The hidden Avis tab is absent from the Service screen, while the Messages tab awaited
        // just above is shown.
        assertTrue(compose.onAllNodes(hasText("Avis")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun repasDeLaSemaineMontrentLePrenom() {
        // Takes now minus five hours, then its date: between midnight and 5 a.m. this is the
        // previous day.
        val jour = java.time.LocalDateTime.now().minusHours(5).toLocalDate().toString()
        // La tablette répond à la question du repas (repas/avant, sur l'adresse de l'écran).
        (java.net.URL("${serveur.base}/t/${bourg.jeton}/repas/avant").openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("""{"jour":"$jour","service":"midi","nom":"Karim"}""".toByteArray()) }
            // The tablet's answer must be accepted before the app is opened.
            assertEquals(200, responseCode)
        }
        parametres {
            clic("Repas de l'équipe")
            compose.attendre("Midi : Karim")
            // One midi answer with one name gives one meal taken by one person.
            compose.attendre("1 repas pris, par 1 personne.")
        }
    }
}
