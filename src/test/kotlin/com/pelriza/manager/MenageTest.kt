/*
 * Exercises cleaning tasks against the in-process server in three ways: in the équipier's app with
 * only the menage right, in the gérant's Paramètres for the automatic draw and the paper-list
 * photo, and in the tablet view shown directly through ouvrir. Tablet-side requests are plain
 * POSTs to the restaurant's /t/<jeton> URL without a session cookie, which also lets tests seed
 * tasks dated in another week. Photo prompts from both camera and gallery are answered by
 * repondrePhoto. Stored state is read back from the store after the screen confirms each step.
 */
package com.pelriza.manager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URL
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ménage (C3, from the équipier's tabs) and Ménage automatique (C4, from Paramètres)
 *  through MainActivity; the tablet's Ménage as its dispatcher calls it; against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class MenageTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dialogues = DialoguesRedessines()

    /**
     * These getters re-read the store on each access; url is the tablet endpoint built from the
     * restaurant's jeton.
     */
    private val resto get() = serveur.magasin.resto("naan-gang-bourg")!!
    private val url get() = serveur.base + "/t/" + resto.jeton

    /** Starts the app with the account's session, then shows [contenu] in a Nav stack as the dispatchers do. */
    private fun ouvrir(email: String, contenu: @Composable () -> Unit): ActivityScenario<MainActivity> =
        lancer(serveur.base, serveur.session(email)).also { sc -> sc.onActivity { it.setContent { ThemeKP { PileNav { contenu() } } } } }

    private fun equipier(): ActivityScenario<MainActivity> {
        // The équipier's rights are narrowed to menage before launch; first throws if the account
        // is not a member.
        serveur.magasin.membres.first { it.compte.email == "equipier@exemple.fr" }.droits = listOf("menage")
        return lancer(serveur.base, serveur.session("equipier@exemple.fr"))
    }

    /**
     * Waits for the entry text, then opens it.
     */
    private fun gerant(vers: String): ActivityScenario<MainActivity> =
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).also { compose.attendre(vers); clic(vers) }

    // Paramètres' rows pass the phone's screen: scroll to a row when it scrolls.
    private fun clic(texte: String) = compose.onNodeWithText(texte).run { try { performScrollTo() } catch (_: AssertionError) {}; performClick() }
    /**
     * Targets the only editable field on screen; several fields would fail the single-match rule.
     */
    private fun saisir(valeur: String) = compose.onNode(hasSetTextAction()).performTextReplacement(valeur)

    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also {
        // An 8×8 bitmap compressed as JPEG at quality 80 serves as the photo for both the camera
        // and the gallery answers.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    /** Answers the camera (or gallery) the app just opened with a photo. */
    private fun repondrePhoto(sc: ActivityScenario<MainActivity>) = sc.onActivity { a ->
        val demande = shadowOf(a).nextStartedActivityForResult
        // A camera request carries EXTRA_OUTPUT and gets the bytes written there; a gallery pick
        // has none, so the answer's data points at a cache file, liste.jpg, holding the same JPEG.
        val sortie = demande.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val retour = Intent()
        if (sortie != null) a.contentResolver.openOutputStream(sortie)!!.use { it.write(jpeg()) }
        else retour.data = Uri.fromFile(File(a.cacheDir, "liste.jpg").apply { writeBytes(jpeg()) })
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, retour)
    }

    /** POST to the screen's URL as the tablet sends it; returns the HTTP code and the answer. */
    private fun postEcran(chemin: String, corps: JSONObject): Pair<Int, JSONObject> {
        // No cookie is sent, so the jeton in url is the only credential; for codes 400 and up the
        // error stream is read, so a refusal returns its code with its JSON body.
        val c = URL("$url/$chemin").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(corps.toString().toByteArray()) }
        return c.responseCode to JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }

    @Test fun tacheAjouteeCocheeAvecPhotoPuisHistoriqueEtModifiee() {
        // With menagePhotoObligatoire set, ticking a task needs a photo, both on screen and at the
        // server.
        resto.d.put("menagePhotoObligatoire", true)
        equipier().use { sc ->
            compose.attendre("Rien à faire. Bravo !")
            // A task of last week, done with a photo, as the tablet would have sent it.
            val avant = LocalDateTime.now().minusHours(5).toLocalDate().minusDays(7).toString()
            val id = postEcran("menage/add", JSONObject().put("text", "Vitres").put("day", avant).put("from", "Karim")).second.getString("id")
            // Base64 flag 2 is NO_WRAP, so the photo string has no line breaks; Karim ticks the
            // task with that photo.
            postEcran("menage/toggle", JSONObject().put("id", id).put("from", "Karim").put("photo", android.util.Base64.encodeToString(jpeg(), 2)))

            clic("Nouvelle tâche")
            compose.attendre("Quelle tâche ?")
            saisir("Nettoyer la hotte")
            clic("Valider")
            compose.attendre("Nettoyer la hotte")

            clic("Bilan")
            compose.attendre("—")
            clic("Semaine")
            clic("Nettoyer la hotte")
            compose.attendre("Prends une photo du travail fait")
            // The photo is required: no way to tick without one.
            assertTrue(compose.onAllNodesWithText("Sans photo").fetchSemanticsNodes().isEmpty())
            clic("Prendre une photo")
            repondrePhoto(sc)
            compose.attendre("Faites")
            compose.attendre("fait par Karim", sousChaine = true)
            // Index 1 is the hotte task, because Vitres was added first through postEcran.
            val t = serveur.magasin.resto("naan-gang-bourg")!!.liste("menage").getJSONObject(1)
            assertTrue(t.getBoolean("done"))
            // The task's stored photo is served under its id and number 1, with no cookie.
            assertEquals(200, (URL("$url/menage/photo/${t.getString("id")}/1").openConnection() as java.net.HttpURLConnection).responseCode)
            clic("Bilan")
            compose.attendre("100 %")

            clic("Historique")
            compose.attendre("Cette semaine", sousChaine = true)
            compose.attendre("Nettoyer la hotte")
            // The left chevron: the first button beside the week's title.
            compose.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
                and hasAnySibling(hasText("Cette semaine", substring = true))).onFirst().performClick()
            compose.attendre("Semaine dernière", sousChaine = true)
            compose.attendre("Vitres")
            compose.onNodeWithContentDescription("Photo du travail fait").assertExists()

            clic("Semaine")
            // The Menu icon opens the task's actions; the week view must show a single one.
            compose.onNodeWithContentDescription("Menu").performClick()
            clic("Modifier")
            compose.attendre("Modifier la tâche")
            saisir("Dégraisser la hotte")
            clic("Valider")
            compose.attendre("Dégraisser la hotte")
            // The store keeps the task at the same index, with the new text.
            assertEquals("Dégraisser la hotte", serveur.magasin.resto("naan-gang-bourg")!!.liste("menage").getJSONObject(1).getString("text"))
        }
        // Without the required photo the server refuses the tick.
        val id = postEcran("menage/add", JSONObject().put("text", "Frigo").put("from", "Karim")).second.getString("id")
        assertEquals(400, postEcran("menage/toggle", JSONObject().put("id", id).put("from", "Karim")).first)
    }

    @Test fun surLaTabletteUneAutreTacheFaiteSansPhotoParQuiOnChoisit() {
        // MenageView is shown with avec = true, as the tablet's dispatcher calls it; choosing who
        // did the task comes after the photo step.
        ouvrir("tablette@exemple.fr") { MenageView(url, avec = true) }.use {
            compose.attendre("Une autre tâche faite")
            clic("Une autre tâche faite")
            saisir("Sols")
            clic("Valider")
            compose.attendre("Une photo du travail fait ?")
            clic("Sans photo")
            compose.attendre("Qui a fait la tâche ?")
            clic("Karim")
            compose.attendre("fait par Karim", sousChaine = true)
            compose.onNodeWithText("Sols").assertExists()
            // The tablet cannot edit tasks.
            assertTrue(compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun menageAutomatiqueActiveTireLesTachesDuJourQueLEquipierVoit() {
        // Day name for the clock minus five hours, indexed from Monday: at 02:00 on a Monday this
        // gives Sunday, so dimanche.
        val jour = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")[LocalDateTime.now().minusHours(5).dayOfWeek.value - 1]
        gerant("Paramètres").use {
            clic("Ménage automatique")
            compose.attendre("Au maximum : 3")
            // The screen has a single switch, which turns the automatic draw on; the store's actif
            // flag is checked once the tasks are added.
            compose.onNode(isToggleable()).performClick()
            for (t in listOf("Vitres", "Frigo")) {
                saisir(t)
                clic("Ajouter")
                compose.attendre(t)
            }
            assertTrue(serveur.magasin.resto("naan-gang-bourg")!!.objet("menageAuto").getBoolean("actif"))
            // Frigo's day is today and the maximum goes down to 1: the draw takes Frigo first.
            clic("Frigo")
            // replaceFirstChar turns the day name into its button label, for example mardi into
            // Mardi.
            clic(jour.replaceFirstChar(Char::uppercase))
            compose.attendre(jour.replaceFirstChar(Char::uppercase))
            // Each − lowers the maximum by one; waiting for the new value before the next tap
            // keeps the taps from being lost.
            clic("−"); compose.attendre("Au maximum : 2")
            clic("−"); compose.attendre("Au maximum : 1")
            compose.onNodeWithText("Tirer maintenant").performScrollTo().performClick()
            compose.attendre("Ajouté au ménage du jour : Frigo")
        }
        // A fresh équipier launch shows Frigo for today, and Vitres under Au choix.
        equipier().use {
            compose.attendre("Frigo")
            compose.attendre("Au choix")
            compose.attendre("Vitres")
        }
    }

    @Test fun listePapierLueParLeRemplacantDeLIAPuisIgnoree() {
        gerant("Paramètres").use { sc ->
            clic("Ménage automatique")
            compose.attendre("Choisir une photo")
            clic("Choisir une photo")
            repondrePhoto(sc)
            // The server's reader finds no task in this photo, so the screen reports 0.
            compose.attendre("0 tâches lues sur ta photo : voir et ajouter")
            clic("0 tâches lues sur ta photo : voir et ajouter")
            compose.attendre("Aucune tâche lue.")
            clic("Fermer")
            clic("Ignorer cette photo")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Ignorer cette photo").fetchSemanticsNodes().isEmpty() }
            // Ignoring the photo removes it from the store's menageAuto photos, leaving the array
            // empty.
            assertFalse(serveur.magasin.resto("naan-gang-bourg")!!.objet("menageAuto").getJSONArray("photos").length() > 0)
        }
    }
}
