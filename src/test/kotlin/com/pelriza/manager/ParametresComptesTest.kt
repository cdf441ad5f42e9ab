/*
 * Drives the Paramètres screens of MainActivity as the seeded admin manager against the local
 * server rule, then checks the server's in-memory store for the effect of each action. Every test
 * opens a row through ouvrir, which launches the activity with the manager's session, can switch
 * to the Lyon restaurant first, and clicks through to that row. The scenario is closed by use
 * before most store assertions run. UI steps go through clic and saisir, which try to scroll and
 * carry on when they cannot. attendreQue polls the store under its monitor, and poster sends the
 * JSON POST an outside host would send.
 */
package com.pelriza.manager

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paramètres through MainActivity against the replacement server: team and accounts, till, Komia, modules,
 *  Telegram, problem report, my account, administration. */
@RunWith(RobolectricTestRunner::class)
class ParametresComptesTest {
    /**
     * serveur supplies the base URL and the session values passed to lancer, and its magasin is
     * the store that every assertion reads.
     */
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so each read goes back to serveur.magasin instead of
     * keeping whatever object was there when the test was built.
     */
    private val m get() = serveur.magasin
    /**
     * Looked up again on each access, and the !! throws once the restaurant is gone, so the
     * account-deletion test checks its absence through m.resto instead.
     */
    private val bourg get() = m.resto("naan-gang-bourg")!!
    /**
     * A list of every membership of the équipier's account, not one member: the move test maps the
     * whole list to prove nothing stayed behind, and the rights test calls single() so it also
     * fails if there are two.
     */
    private val karim get() = m.membres.filter { it.compte.email == "equipier@exemple.fr" }

    /**
     * performScrollTo throws when the node has no scrollable ancestor, so runCatching swallows
     * that and the click runs either way; sousChaine switches the text match to a partial one.
     */
    private fun clic(texte: String, sousChaine: Boolean = false) = compose.onNodeWithText(texte, substring = sousChaine).apply {
        runCatching { performScrollTo() }
    }.performClick()
    /**
     * hasText matches the field's text semantics, which includes what has been typed into it, so
     * the second saisir in the account-deletion test finds the field again by the address typed
     * first.
     */
    private fun saisir(indice: String, valeur: String) =
        compose.onNode(hasSetTextAction() and hasText(indice)).apply { runCatching { performScrollTo() } }.performTextReplacement(valeur)
    /**
     * True when no node has exactly this text, because hasText matches whole texts by default; it
     * is used to check that a tab or row is gone.
     */
    private fun absent(texte: String) = compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isEmpty()
    /**
     * The condition runs inside synchronized(m), so it reads the store under the same monitor as
     * any writer that locks m, and it fails the test after 10 seconds without a match.
     */
    private fun attendreQue(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(m) { condition() } }
    /**
     * Dispatched through onActivity so the back press reaches the activity's
     * OnBackPressedDispatcher on its own thread, as a system back would.
     */
    private fun retour(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** As the seeded manager (admin), the Paramètres row [ligne] open. */
    private fun ouvrir(ligne: String, lyon: Boolean = false): ActivityScenario<MainActivity> =
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).also {
            compose.attendre("Paramètres")
            if (lyon) {
                clic("Le Comptoir de Bourg"); compose.attendre("Le Comptoir de Lyon"); clic("Le Comptoir de Lyon")
                // Waiting for the old restaurant name to disappear ensures the selection has been
                // applied before Paramètres opens, so the chosen row then acts on the Lyon
                // restaurant.
                compose.waitUntil(5_000) { absent("Le Comptoir de Bourg") }
            }
            clic("Paramètres")
            compose.attendre(ligne)
            clic(ligne)
        }

    /** What an outside host (Telegram bot, access-request form) posts to the server. */
    private fun poster(chemin: String, corps: JSONObject): Int = (URL("${serveur.base}/$chemin").openConnection() as HttpURLConnection).run {
        // doOutput must be set before outputStream is opened, otherwise the connection refuses a
        // request body.
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes in UTF-8, so accented values such as group or restaurant
        // names reach the server intact.
        outputStream.use { it.write(corps.toString().toByteArray()) }
        responseCode
    }

    @Test fun profilCreePuisInvite() {
        ouvrir("Équipe et comptes").use {
            compose.attendre("Nouveau profil")
            clic("Nouveau profil")
            saisir("Prénom", "Léa")
            saisir("E-mail", "lea@exemple.fr")
            clic("Enregistrer")
            compose.attendre("Envoyer l'invitation")
            clic("Envoyer l'invitation")
            compose.attendre("va recevoir un e-mail", sousChaine = true)
        }
        // The outbox must hold a mail to the new address whose text contains an invitation path,
        // so this checks that the invitation was really sent and not only shown as sent.
        assertTrue(m.boite.any { it.getString("a") == "lea@exemple.fr" && it.getString("texte").contains("/invitation/") })
        val lea = m.compte("lea@exemple.fr")!!
        // === checks that the membership points at the very account object returned by m.compte,
        // with the équipier role in the Bourg restaurant.
        assertTrue(m.membres.any { it.compte === lea && it.resto === bourg && it.role == "equipier" })
        // Reads index 0 of profils, so this passes only while the new profile is the first entry
        // of that list.
        assertEquals("invite", bourg.liste("profils").getJSONObject(0).getString("statut"))
    }

    @Test fun droitsChangesVusParLEquipierASonProchainDemarrage() {
        ouvrir("Équipe et comptes").use {
            compose.attendre("Karim")
            clic("Karim")
            compose.attendre("Droits")
            // Seeded rights: reserve, livraison, commandes, avis.
            compose.basculer("Avis", false)
            // Waits for the server to drop avis before the next toggle, so the two writes reach
            // the store in order and the final list can be compared exactly.
            attendreQue { "avis" !in karim.single().droits!! }
            compose.basculer("Messages", true)
            // The comparison is order-sensitive: it expects messages after the three rights that
            // were kept.
            attendreQue { karim.single().droits == listOf("reserve", "livraison", "commandes", "messages") }
        }
        // A fresh launch with the équipier's own session shows whether the saved rights apply: the
        // Messages tab must appear and no node may read Avis.
        lancer(serveur.base, serveur.session("equipier@exemple.fr")).use {
            compose.attendre("Messages")
            assertTrue(absent("Avis"))
        }
    }

    @Test fun membreDeplaceVersLAutreRestaurant() {
        ouvrir("Équipe et comptes").use {
            compose.attendre("Karim")
            clic("Karim")
            clic("Déplacer vers un autre restaurant")
            clic("Le Comptoir de Lyon")
            // Seeing Nouveau profil again means the team list is back on screen after the move.
            compose.attendre("Nouveau profil")
        }
        // Mapping every membership proves a move and not a copy: exactly one entry is left, and it
        // is in Lyon.
        assertEquals(listOf("comptoir-lyon"), karim.map { it.resto.id })
    }

    @Test fun caisseZeltySansPuisAvecLeNumero() {
        ouvrir("Caisse").use {
            compose.attendre("Relier la caisse")
            saisir("Clé API Zelty", "cle-api-zelty-0123456789")
            clic("Relier")
            // The first Relier, without the restaurant number, gets a message that contains
            // numéro, and the assertion below shows that nothing was stored for the till.
            compose.attendre("numéro", sousChaine = true)
            assertNull(bourg.d.optJSONObject("caisse"))
            saisir("Numéro du restaurant dans Zelty", "6262")
            clic("Relier")
            // On success the screen shows the order URL built from the server base, the
            // restaurant's jeton and /caisse/…/commande.
            compose.attendre("${serveur.base}/caisse/${bourg.jeton}/commande")
            compose.attendre("Changer de caisse")
        }
        // Both the provider and the restaurant number typed on the second try are saved under
        // caisse.
        assertEquals("zelty", bourg.d.getJSONObject("caisse").getString("provider"))
        assertEquals("6262", bourg.d.getJSONObject("caisse").getString("restaurantRef"))
    }

    @Test fun komiaReliePuisRetire() {
        ouvrir("Masse salariale").use {
            compose.attendre("Komia n'est pas relié")
            saisir("E-mail Komia", "paie@exemple.fr")
            saisir("Mot de passe Komia", "secret-komia")
            clic("Relier Komia")
            compose.attendre("Komia relié")
            // Checked while the screen still shows the linked state, so the stored e-mail is the
            // one typed in the form.
            assertEquals("paie@exemple.fr", bourg.d.getJSONObject("komia").getString("email"))
            clic("Retirer l'accès à Komia")
            // The second Retirer confirms the dialog opened by the first click; without it nothing
            // is removed.
            clic("Retirer")
            compose.attendre("Komia n'est pas relié")
        }
        // The whole komia key is deleted, not just emptied.
        assertFalse(bourg.d.has("komia"))
    }

    @Test fun moduleEteintEnregistreEtSonOngletQuitteLeService() {
        ouvrir("Modules et abonnement").use { s ->
            // The three modules are the pack; the billing stand-in says not paid, so no pilot block.
            compose.attendre("Après le lancement : 59 € par mois")
            compose.attendre("Pour les 3 modules (au lieu de 77 €)", sousChaine = true)
            assertTrue(absent("Restaurant pilote : tout est offert"))
            compose.basculer("Avis", false)
            // optBoolean defaults to true here, so the wait ends only once the avis key exists and
            // is false.
            attendreQue { bourg.objet("infos").getJSONObject("modules").optBoolean("avis", true) == false }
            // Turning one module off leaves two, so the monthly price drops from the three-module
            // pack to the two-module price shown here.
            compose.attendre("Après le lancement : 48 € par mois")
            compose.attendre("Pour 2 modules", sousChaine = true)
            // Back to the main screen, then Service. Waiting for the Paramètres row to vanish and
            // then for idle lets the tab bar recompose before the Avis tab is checked.
            retour(s)
            clic("Service")
            compose.waitUntil(5_000) { absent("Modules et abonnement") }
            compose.waitForIdle()
            assertTrue(absent("Avis"))
        }
    }

    @Test fun telegramCodeLienPuisInterrupteurDuModule() {
        // The link code is read from the Lyon restaurant's infos before launch, so the test can
        // wait for the exact /lier command the screen shows.
        val code = m.resto("comptoir-lyon")!!.objet("infos").getString("telegramCode")
        ouvrir("Telegram", lyon = true).use { s ->
            compose.attendre("/lier $code")
            // The bot's link comes later than the app's last look (it shares a /me younger than 4 s).
            Thread.sleep(4_000)
            // Posts the link as the bot would, with the shown code and a group name; 200 means the
            // code was accepted.
            assertEquals(200, poster("api/telegram/lier", JSONObject().put("code", code).put("groupe", "Équipe")))
            clic("C'est fait : vérifier")
            compose.attendre("Envoyer dans le groupe")
            compose.basculer("Attente", true)
            // optBoolean reads false until the server has stored attente as true under telegram.
            attendreQue { m.resto("comptoir-lyon")!!.objet("infos").getJSONObject("telegram").optBoolean("attente") }
            retour(s)
            compose.attendre("Groupe relié")
        }
        // Sent after the scenario is closed: an unknown code gets a 404.
        assertEquals(404, poster("api/telegram/lier", JSONObject().put("code", "000")))
    }

    @Test fun problemeSignale() {
        ouvrir("Signaler un problème").use {
            saisir("Le problème", "La tablette ne sonne plus.")
            clic("Envoyer")
            compose.attendre("Envoyé. Merci.")
        }
        // Reads the first report, so this holds only while the list had no report before this one.
        assertEquals("La tablette ne sonne plus.", bourg.liste("signalements").getJSONObject(0).getString("message"))
    }

    @Test fun compteSupprimeApresSonAdresseSeulement() {
        ouvrir("Mon compte").use {
            compose.attendre("gerant@exemple.fr")
            saisir("Écris ton adresse e-mail pour confirmer", "autre@exemple.fr")
            // An address that differs from the account's keeps the delete button disabled.
            compose.onNodeWithText("Supprimer définitivement mon compte").assertIsNotEnabled()
            // The typed value has surrounding spaces and a capital letter, so enabling the button
            // here shows that the comparison trims the input and ignores case.
            saisir("autre@exemple.fr", " Gerant@exemple.fr ")
            compose.onNodeWithText("Supprimer définitivement mon compte").assertIsEnabled()
            clic("Supprimer définitivement mon compte")
            // Once the account is deleted, the app is back on the login form with its e-mail
            // field.
            compose.attendre("Adresse e-mail")
        }
        assertNull(m.compte("gerant@exemple.fr"))
        // Its restaurants had no other manager: gone with it; the team's accounts stay.
        assertNull(m.resto("naan-gang-bourg"))
        assertTrue(m.compte("equipier@exemple.fr") != null)
    }

    @Test fun adminCreeLeRestaurantDUneDemandeEtLaTraite() {
        // Posts an access request as the public form would; its status is not checked.
        poster("api/demandes", JSONObject().put("restaurant", "Chez Nour").put("ville", "Nantes").put("email", "nour@exemple.fr"))
        ouvrir("Administration Kitchen Pulse").use {
            compose.attendre("Chez Nour · Nantes")
            clic("Chez Nour · Nantes")
            compose.attendre("Créer")
            clic("Créer")
            compose.attendre("est créé", sousChaine = true)
            clic("Fermer")
            // The request left the list (« Aucune » there as under the reports); the restaurant is in the restaurants' list.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Aucune")).fetchSemanticsNodes().size == 2 }
            // The same label is still on screen, now as the created restaurant in the restaurants'
            // list.
            compose.onNodeWithText("Chez Nour · Nantes").assertExists()
        }
        // The restaurant id comes from its name: Chez Nour gives chez-nour.
        val r = m.resto("chez-nour")!!
        // The requester's address becomes the restaurant's manager account, and a mail to that
        // address is in the outbox.
        assertTrue(m.membres.any { it.resto === r && it.compte.email == "nour@exemple.fr" && it.role == "manager" })
        assertTrue(m.boite.any { it.getString("a") == "nour@exemple.fr" })
    }
}
