package com.pelriza.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the real MainActivity at phone size against the server given by -Dkp.base (default
 * http://127.0.0.1:8080), with the session -Dkp.session if given, then runs the steps of -Dkp.etapes, separated
 * by ";": `clic:texte`, `saisir:indice=valeur` (the field whose hint or text holds `indice`), `attendre:secondes`,
 * `glisser:gauche|droite`, `retour`, `photo:nom` (target/ecran-nom.png), `appareil:fichier.jpg` (answers the camera or
 * gallery the app opened with that image). The texts on screen are printed after
 * each step. Kept out of the normal test run (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrer {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun demarrer() {
        val base = System.getProperty("kp.base") ?: "http://127.0.0.1:8080"
        val etapes = (System.getProperty("kp.etapes") ?: "attendre:3;photo:accueil").split(";").filter { it.isNotBlank() }
        lancer(base, System.getProperty("kp.session")?.takeIf { it.isNotBlank() }).use { scenario ->
            attendre(2.0)
            afficher("départ")
            for (etape in etapes) {
                val (verbe, arg) = etape.trim().split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verbe) {
                    "clic" -> noeud(arg).performClick()
                    "saisir" -> {
                        val (indice, valeur) = arg.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        val champs = compose.onAllNodes(hasSetTextAction() and hasText(indice, substring = true))
                        val champ = if (champs.fetchSemanticsNodes().isNotEmpty()) champs[0]
                            else compose.onAllNodes(hasSetTextAction())[indice.toIntOrNull() ?: 0]
                        champ.performTextReplacement(valeur)
                    }
                    "attendre" -> attendre(arg.toDoubleOrNull() ?: 1.0)
                    "glisser" -> compose.onAllNodes(isRoot())[0].performTouchInput { if (arg == "droite") swipeRight() else swipeLeft() }
                    "retour" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "photo" -> scenario.onActivity { a ->
                        val v = a.window.decorView
                        val image = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                        v.draw(Canvas(image))
                        val f = File("target/ecran-$arg.png")
                        f.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("PNG : ${f.absolutePath}")
                    }
                    // Répond à l'appareil photo (ou la galerie) que l'appli vient d'ouvrir avec l'image du fichier arg.
                    "appareil" -> scenario.onActivity { a ->
                        val demande = org.robolectric.Shadows.shadowOf(a).nextStartedActivityForResult
                        val sortie = demande.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)
                        val retour = android.content.Intent()
                        if (sortie != null) a.contentResolver.openOutputStream(sortie)!!.use { it.write(File(arg).readBytes()) }
                        else retour.data = android.net.Uri.fromFile(File(arg).absoluteFile)
                        org.robolectric.Shadows.shadowOf(a).receiveResult(demande.intent, android.app.Activity.RESULT_OK, retour)
                    }
                    else -> error("étape inconnue : $etape")
                }
                attendre(0.5)
                afficher(etape)
            }
        }
    }

    private fun noeud(texte: String) = compose.onAllNodesWithText(texte).let { exacts ->
        if (exacts.fetchSemanticsNodes().isNotEmpty()) exacts[0] else compose.onAllNodesWithText(texte, substring = true)[0]
    }

    private fun attendre(secondes: Double) {
        Thread.sleep((secondes * 1000).toLong())
        compose.waitForIdle()
    }

    private fun afficher(titre: String) = println("── $titre ──\n" + compose.textes().joinToString(" | "))
}
