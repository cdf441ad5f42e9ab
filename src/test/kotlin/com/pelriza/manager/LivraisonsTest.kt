/*
 * Drives the deliveries tab of MainActivity under Robolectric against the in-process server rule,
 * signed in with the équipier account's session cookie. Each test first seeds the server, either
 * through the store object returned by resto or through the same HTTP routes the app calls (api,
 * fournisseur). It then steers the Compose screen with helpers that wait and scroll before acting
 * (voir, clic), act only inside the open dialog (clicFenetre, fermerPar) or fill fields found by
 * their text (saisir). Camera requests are answered by repondrePhoto, which must run only after
 * the app has started the capture activity. Checks read the stored JSON back only once the screen
 * shows the expected text.
 */
package com.pelriza.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Livraisons, commandes et fournisseurs, par l'onglet Livraisons de l'équipier (droits livraison et commandes),
 *  contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LivraisonsTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dialogues = DialoguesRedessines()

    private val rid = "naan-gang-bourg"
    /**
     * lazy defers the session request to its first use inside a test, when the JUnit rules, the
     * server included, are already applied; an eager initializer would run at construction, before
     * them.
     */
    private val session by lazy { serveur.session("equipier@exemple.fr") }
    /**
     * Looks the restaurant up again on each call, so assertions see the current store state; !!
     * throws if rid is unknown to the store.
     */
    private fun resto() = serveur.magasin.resto(rid)!!

    /** Amène [texte] à l'écran (la liste défile jusqu'à lui), en l'attendant. */
    private fun voir(texte: String) = compose.waitUntil(15_000) {
        // Each poll either scrolls the sole scrollable container until a node with the text is
        // composed, or, with zero or several containers, scrolls the text's own node into view.
        // runCatching turns a missing node into a failed poll instead of an error, and a single
        // plain match also ends the wait; after 15 s without success waitUntil throws.
        runCatching {
            if (compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1)
                compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texte))
            else compose.onNodeWithText(texte).performScrollTo()
        }.isSuccess || compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().size == 1
    }
    /**
     * onNodeWithText needs exactly one match, so a text shown both in a dialog and in the list
     * behind it fails here; clicFenetre covers that case.
     */
    private fun clic(texte: String) { voir(texte); compose.onNodeWithText(texte).performClick() }
    /** Clic sur un texte de la fenêtre ouverte (le même texte peut être dans la liste dessous). */
    private fun clicFenetre(texte: String) = compose.onNode(hasText(texte) and hasAnyAncestor(isDialog())).performClick()
    /** Clic sur [texte] de la fenêtre, puis attend qu'elle se ferme (la réponse du serveur est arrivée). */
    private fun fermerPar(texte: String) {
        clicFenetre(texte)
        // An empty list of dialog nodes means the window has closed.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Matches an editable field whose semantic text equals indice, either its label or its current
     * value (the supplier rename relies on the latter), and replaces the whole content.
     */
    private fun saisir(indice: String, valeur: String) =
        compose.onNode(hasSetTextAction() and hasText(indice)).performTextReplacement(valeur)
    /**
     * True when no node has the text; with sousChaine, a node that merely contains it also counts
     * as present.
     */
    private fun absent(texte: String, sousChaine: Boolean = false) =
        compose.onAllNodes(hasText(texte, substring = sousChaine)).fetchSemanticsNodes().isEmpty()

    /** Appel du serveur comme l'appli le fait, avec la session de l'équipier. */
    private fun api(methode: String, chemin: String, corps: JSONObject? = null): JSONObject {
        val c = URL("${serveur.base}/$chemin").openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.setRequestProperty("Cookie", session)
        if (corps != null) { c.doOutput = true; c.outputStream.use { it.write(corps.toString().toByteArray()) } }
        // Answers with status 400 and up are read from the error stream, so their JSON body is
        // returned instead of an exception; a body that is not a JSON object still throws.
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A 40×60 RGB image, all black since nothing is drawn on it, encoded as JPEG; its first
        // two bytes are the JPEG start marker checked later.
        ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** Répond à l'appareil photo que l'appli vient d'ouvrir. */
    private fun repondrePhoto(sc: ActivityScenario<MainActivity>) = sc.onActivity { a ->
        val demande = shadowOf(a).nextStartedActivityForResult
        // nextStartedActivityForResult hands over each capture request once, so this call must
        // follow a camera request; the app must have supplied EXTRA_OUTPUT or !! throws. The bytes
        // go to that URI, and RESULT_OK comes back with an empty Intent, as from a camera that
        // wrote to the given output.
        val sortie = demande.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        a.contentResolver.openOutputStream(sortie)!!.use { it.write(jpeg()) }
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Creates a supplier with no delivery days and returns the id of the first supplier in the
     * answer's list, which is the new one when no other supplier exists.
     */
    private fun fournisseur(nom: String) =
        api("POST", "api/commandes/$rid/fournisseurs", JSONObject().put("nom", nom).put("jours", JSONArray()))
            .getJSONArray("fournisseurs").getJSONObject(0).getString("id")

    /**
     * sCache is a private static field of FileProvider, reached through reflection; it outlives
     * each test's activity, so it is emptied before lancer starts the app.
     */
    private fun ouvrirLivraisons(): ActivityScenario<MainActivity> {
        // FileProvider garde le dossier de cache du premier test ; chaque test a le sien.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        return lancer(serveur.base, session).also {
        // After « Remplissage réserve »: a tap while the first tab still settles may be lost, so tap until it opens.
        compose.waitUntil(15_000) {
            // && binds tighter than ||, so the click runs only while the new-delivery button is
            // missing and a Livraisons node exists; let { false } keeps the wait polling, and the
            // next round checks whether the tab opened.
            compose.onAllNodesWithText("Nouvelle livraison").fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithText("Livraisons").fetchSemanticsNodes().isNotEmpty() && compose.onNodeWithText("Livraisons").performClick().let { false }
        }
        // Also waits for Commandes before the scenario is handed back.
        compose.attendre("Commandes")
    } }

    /**
     * Both read the first delivery, and the first line of that delivery, from the store at call
     * time; each throws if nothing exists yet.
     */
    private fun livraison() = resto().liste("livraisons").getJSONObject(0)
    private fun ligne() = livraison().getJSONArray("lignes").getJSONObject(0)

    @Test fun nouveauBonEnPhotoPuisSuggestionAcceptee() {
        // La commande envoyée à Sa Market : le bon s'y relie, ce qui en manque est suggéré.
        val f = fournisseur("Sa Market")
        // Seeds an order for the supplier, then its sent message; the screen later offers the
        // message's item as a possibly forgotten line.
        val cid = api("POST", "api/commandes/$rid/nouvelle", JSONObject().put("fournisseur", f)).getJSONObject("commande").getString("id")
        api("POST", "api/commandes/$rid/$cid/message", JSONObject().put("message", "2 cheddar").put("ruptures", ""))
        ouvrirLivraisons().use { sc ->
            clic("Nouvelle livraison")
            clicFenetre("Sa Market")
            clicFenetre("Prendre la photo")
            repondrePhoto(sc)
            compose.attendre("À vérifier")
            // photo_bl holds the key under which the server stored the delivery-note photo; the
            // download sends the same cookie as the app.
            val cle = livraison().getString("photo_bl")
            val photo = URL("${serveur.base}/api/livraisons/$rid/${livraison().getString("id")}/photos/$cle")
                .openConnection().apply { setRequestProperty("Cookie", session) }.getInputStream().readBytes()
            // 0xFF 0xD8 opens every JPEG file, so the stored photo is an image and not an error
            // body.
            assertEquals(0xFF.toByte(), photo[0]); assertEquals(0xD8.toByte(), photo[1])
            // The supplier's name appears more than once here, and indexing [0] avoids
            // onNodeWithText's single-match rule.
            compose.onAllNodes(hasText("Sa Market"))[0].performClick()
            compose.attendre("Peut-être oublié")
            compose.attendre("cheddar ×2")
            // Accepting the suggestion turns it into a line with the ordered quantity ×2 and
            // removes the suggestion block.
            clic("Ajouter la ligne")
            compose.attendre("Sur le bon : ×2")
            assertEquals("cheddar", ligne().getString("designation"))
            assertTrue(absent("Peut-être oublié"))
        }
    }

    @Test fun ligneCorrigeeCommentairePuisPhotoDeLigneSupprimee() {
        fournisseur("Sa Market")
        ouvrirLivraisons().use { sc ->
            clic("Nouvelle livraison")
            clicFenetre("Sa Market")
            clicFenetre("Prendre la photo")
            repondrePhoto(sc)
            compose.attendre("À vérifier")
            compose.onAllNodes(hasText("Sa Market"))[0].performClick()
            compose.attendre("Ajouter un produit")
            clic("Ajouter un produit")
            saisir("Produit", "Sauce blanche")
            saisir("Quantité sur le bon", "5")
            clicFenetre("Ajouter")
            compose.attendre("Sur le bon : ×5")
            // Quantité lue différente : la remarque « quantité » est gardée, le problème compte.
            clic("Problème")
            compose.attendre("Quantité différente")
            clic("Quantité différente")
            saisir("Quantité", "3")
            fermerPar("Valider")
            compose.attendre("Sur le bon : ×5 · reçu ×3")
            assertEquals("quantite", ligne().getString("remarque_type"))
            clic("Problème")
            compose.attendre("Autre remarque…")
            clic("Autre remarque…")
            saisir("Ce qui ne va pas", "carton ouvert")
            fermerPar("Valider")
            compose.attendre("carton ouvert")
            // Commentaire au fournisseur.
            clic("Commentaire pour le fournisseur")
            saisir("Commentaire", "Livré avec 2 h de retard")
            fermerPar("Valider")
            voir("Livré avec 2 h de retard")
            assertEquals("Livré avec 2 h de retard", livraison().getString("commentaire"))
            // Photo de la ligne, puis supprimée.
            compose.onNodeWithContentDescription("Plus").performClick()
            clicFenetre("Photos de la ligne")
            clicFenetre("Ajouter une photo")
            repondrePhoto(sc)
            compose.attendre("1 photo(s)")
            clic("1 photo(s)")
            clicFenetre("Supprimer")
            // Waits for the label to vanish before checking that the stored line no longer has a
            // photo field.
            compose.waitUntil(10_000) { absent("1 photo(s)") }
            assertTrue(!ligne().has("photo"))
            // Livraison validée : ses photos (ici la page du bon) partent par la feuille de partage.
            clic("Valider la livraison")
            clic("Photos")
            clicFenetre("Toutes")
            clicFenetre("Partager")
            // nextStartedActivity returns each started activity once and then null, so the last
            // non-null one is kept across polls until it is the chooser.
            var partage: Intent? = null
            compose.waitUntil(10_000) {
                sc.onActivity { a -> partage = shadowOf(a).nextStartedActivity ?: partage }
                partage?.action == Intent.ACTION_CHOOSER
            }
            // The chooser wraps the real send intent in EXTRA_INTENT; one stream is expected
            // because the line photo was deleted before validation.
            val envoi = partage!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(1, envoi.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
            // Le résumé des problèmes de la liste a changé.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.attendre("Sauce blanche : reçu ×3 au lieu de ×5, carton ouvert", sousChaine = true)
        }
    }

    @Test fun nouvelleCommandeListeLesRupturesPuisMessage() {
        fournisseur("Sa Market")
        // Writes a stock-out straight into the store's ruptures object; the new-order screen lists
        // it by name.
        resto().objet("ruptures").put("out", JSONArray().put(JSONObject().put("name", "Cheddar").put("kind", "rupture")))
        ouvrirLivraisons().use {
            compose.attendre("Nouvelle commande")
            clic("Nouvelle commande")
            clicFenetre("Sa Market")
            compose.attendre("1. La commande envoyée")
            compose.attendre("Cheddar")
            saisir("Colle ici le message envoyé au grossiste", "3 cheddar, 2 sauce blanche")
            clic("Enregistrer")
            compose.attendre("Envoyée · par Karim", sousChaine = true)
            // single() fails unless exactly one order exists; the stored ruptures field is a
            // string of names, here just Cheddar.
            val c = resto().liste("commandes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single()
            assertEquals("3 cheddar, 2 sauce blanche", c.getString("message"))
            assertEquals("Cheddar", c.getString("ruptures"))
            assertEquals("envoyee", c.getString("statut"))
        }
    }

    @Test fun fournisseurAjouteModifiePuisSupprime() {
        ouvrirLivraisons().use {
            compose.attendre("Ajouter un fournisseur")
            // The first click must bring up text containing Chaque semaine before the second one
            // opens the form dialog checked below.
            clic("Ajouter un fournisseur")
            compose.attendre("Chaque semaine", sousChaine = true)
            clic("Ajouter un fournisseur")
            // Sans nom, « Enregistrer » reste éteint.
            compose.onNode(hasText("Enregistrer") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
            saisir("Nom (ex : Sa Market)", "Sa Market")
            clicFenetre("Lun")
            compose.onNode(hasText("Enregistrer") and hasAnyAncestor(isDialog())).assertIsEnabled()
            clicFenetre("Enregistrer")
            compose.attendre("Lun. · WhatsApp", sousChaine = true)
            clic("Sa Market")
            // The field is found by its current value, the supplier's name, and the name is
            // replaced.
            saisir("Sa Market", "Sa Market Lyon")
            fermerPar("Enregistrer")
            compose.attendre("Sa Market Lyon")
            val fours = resto().liste("fournisseurs")
            // One supplier means the edit replaced the name instead of adding a second supplier.
            assertEquals(1, fours.length())
            assertEquals("Sa Market Lyon", fours.getJSONObject(0).getString("nom"))
            clic("Sa Market Lyon")
            clicFenetre("Supprimer")
            compose.waitUntil(10_000) { absent("Sa Market Lyon") }
            assertEquals(0, resto().liste("fournisseurs").length())
        }
    }
}
