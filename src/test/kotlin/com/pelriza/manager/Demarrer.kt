package com.pelriza.manager

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the real MainActivity at phone size (-Dkp.ecran=tablette: a landscape tablet's) against the
 * server given by -Dkp.base (default http://127.0.0.1:8080), with the session -Dkp.session if given, then runs the
 * steps of -Dkp.etapes, separated by ";": `clic:texte` (its text, else its content description, in the topmost
 * window, scrolled to first), `maintenir:texte` (pressed 3 s), `toucher:x,y` (dp from the screen's top-left corner,
 * in the topmost window there), `saisir:indice=valeur` (the field whose hint or text holds `indice`),
 * `attendre:secondes` (the app's clocks move too), `glisser:gauche|droite`, `retour`, `photo:nom`
 * (target/ecran-nom.png, open dialogs and menus included), `appareil:fichier.jpg` (answers the camera or gallery the
 * app opened with that image). The texts of every open window are printed after each step. Kept out of the normal
 * test run (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrer {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dialogues = DialoguesRedessines()

    @Test fun demarrer() {
        val base = System.getProperty("kp.base") ?: "http://127.0.0.1:8080"
        val etapes = (System.getProperty("kp.etapes") ?: "attendre:3;photo:accueil").split(";").filter { it.isNotBlank() }
        if (System.getProperty("kp.ecran") == "tablette") RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi")
        lancer(base, System.getProperty("kp.session")?.takeIf { it.isNotBlank() }).use { scenario ->
            attendre(2.0)
            afficher("départ")
            for (etape in etapes) {
                val (verbe, arg) = etape.trim().split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verbe) {
                    "clic" -> noeud(arg).performClick()
                    "toucher" -> {
                        val (x, y) = arg.split(",").map { it.trim().toFloat() }
                        val d = ApplicationProvider.getApplicationContext<Context>().resources.displayMetrics.density
                        // The topmost window over that point takes the touch, as it would a finger's.
                        val (cible, place) = fenetres().asReversed().firstNotNullOf { (f, p) ->
                            if (p.contains((x * d).toInt(), (y * d).toInt())) racine(f)?.let { it to p } else null
                        }
                        val (noeudRacine, vue) = cible
                        val origine = IntArray(2).also { vue.getLocationInWindow(it) }
                        noeudRacine.performTouchInput { click(Offset(x * d - place.left - origine[0], y * d - place.top - origine[1])) }
                    }
                    "maintenir" -> noeud(arg).let { n ->
                        n.performTouchInput { down(center) }
                        attendre(3.0)
                        n.performTouchInput { up() }
                    }
                    "saisir" -> {
                        val (indice, valeur) = arg.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        val champs = compose.onAllNodes(hasSetTextAction() and hasText(indice, substring = true))
                        val champ = if (champs.fetchSemanticsNodes().isNotEmpty()) champs[0]
                            else compose.onAllNodes(hasSetTextAction())[indice.toIntOrNull() ?: 0]
                        champ.performTextReplacement(valeur)
                    }
                    "attendre" -> attendre(arg.toDoubleOrNull() ?: 1.0)
                    "glisser" -> racine(fenetres().first().first)!!.first.performTouchInput { if (arg == "droite") swipeRight() else swipeLeft() }
                    "retour" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "photo" -> {
                        val f = File("target/ecran-$arg.png")
                        f.outputStream().use { scenario.dessin().compress(Bitmap.CompressFormat.PNG, 100, it) }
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

    private fun id(n: SemanticsNode) = SemanticsMatcher("n° ${n.id}") { it.id == n.id }

    /** What `clic` taps: the node whose text or else content description is [texte] (whole, else in part), in
     *  the topmost window (the last one added), scrolled into view, inside lazy lists too. */
    private fun noeud(texte: String): SemanticsNodeInteraction {
        val formes = listOf(hasText(texte), hasContentDescription(texte), hasText(texte, substring = true),
            hasContentDescription(texte, substring = true))
        fun trouves() = formes.firstNotNullOfOrNull { f -> compose.onAllNodes(f).fetchSemanticsNodes(false).ifEmpty { null } }
        val noeuds = trouves() ?: run {
            // A lazy list builds only the items it shows: each one scrolls until it holds the text.
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes(false)
                .firstOrNull { l -> runCatching { compose.onNode(id(l)).performScrollToNode(hasText(texte, substring = true)) }.isSuccess }
            trouves() ?: error("« $texte » n'est pas à l'écran")
        }
        val ordre = fenetres().map { it.first }
        return compose.onNode(id(noeuds.maxBy { ordre.indexOf((it.root as? ViewRootForTest)?.view?.rootView) })).apply { runCatching { performScrollTo() } }
    }

    /** The Compose root in the window [fenetre] (the activity's first in [fenetres]), with its view, if it has one. */
    private fun racine(fenetre: View): Pair<SemanticsNodeInteraction, View>? {
        val racine = compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).firstOrNull { (it.root as? ViewRootForTest)?.view?.rootView === fenetre }
        return racine?.let { compose.onNode(id(it)) to (it.root as ViewRootForTest).view }
    }

    /** Lets [secondes] pass, for the app too: its Compose clock and its main looper's clock move with the real one, so
     *  its polling loops, clocks and countdowns run as on a device. */
    private fun attendre(secondes: Double) {
        var reste = (secondes * 1000).toLong()
        while (reste > 0) {
            val pas = minOf(reste, 250L)
            Thread.sleep(pas)
            compose.mainClock.advanceTimeBy(pas)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pas))
            compose.waitForIdle()
            reste -= pas
        }
    }

    private fun afficher(titre: String) = println("── $titre ──\n" + compose.textes().joinToString(" | "))
}
