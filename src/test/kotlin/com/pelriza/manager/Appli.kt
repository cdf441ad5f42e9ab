package com.pelriza.manager

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Starts the real MainActivity against the server at [base] (the app's own kp_base extra), with an optional
 *  session (kp_session), as a person starting the debuggable app would. */
fun lancer(base: String, session: String? = null): ActivityScenario<MainActivity> {
    AppliquerEcritures.brancher()
    // Api is one object for the whole test JVM: forget the /me shared by an earlier test's app.
    Api::class.java.getDeclaredField("moiEnCours").apply { isAccessible = true }.set(Api, null)
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra("kp_base", base)
    session?.let { intent.putExtra("kp_session", it) }
    return ActivityScenario.launch(intent)
}

/** The open windows, the activity's first and the topmost last, each with the place in px where the window
 *  manager puts it on the screen (from its size, gravity and offset: a dialog is centred). */
fun fenetres(): List<Pair<android.view.View, android.graphics.Rect>> {
    val ecran = ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics
    return android.view.WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.map { v ->
        val lp = v.layoutParams as android.view.WindowManager.LayoutParams
        v to android.graphics.Rect().also {
            android.view.Gravity.apply(lp.gravity, v.width, v.height, android.graphics.Rect(0, 0, ecran.widthPixels, ecran.heightPixels), lp.x, lp.y, it)
        }
    }
}

/** The screen drawn as a person sees it (what `photo` of the start writes): the activity's window, then each open
 *  dialog or menu at its place, over the dimming that it asks for. */
fun ActivityScenario<MainActivity>.dessin(): android.graphics.Bitmap {
    lateinit var image: android.graphics.Bitmap
    onActivity { a ->
        val v = a.window.decorView
        image = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        val toile = android.graphics.Canvas(image)
        fenetres().forEach { (f, place) ->
            val lp = f.layoutParams as android.view.WindowManager.LayoutParams
            if (f !== v && lp.flags and android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                toile.drawColor(android.graphics.Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            toile.save(); toile.translate(place.left.toFloat(), place.top.toFloat()); f.draw(toile); toile.restore()
        }
    }
    return image
}

/** Waits (real time, the app's calls run on their own threads) until [texte] is on screen. */
fun ComposeTestRule.attendre(texte: String, ms: Long = 15_000, sousChaine: Boolean = false) = try {
    waitUntil(ms) { onAllNodesWithText(texte, substring = sousChaine).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("« $texte » absent ; à l'écran : " + textes().joinToString(" | "), e)
}

/** The switch on the row of the text [libelle] (level with it), whatever else the screen holds. */
fun ComposeTestRule.bascule(libelle: String) =
    onNodeWithText(libelle).apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot.let { l ->
        onNode(isToggleable() and SemanticsMatcher("au niveau de « $libelle »") { it.boundsInRoot.top < l.bottom && it.boundsInRoot.bottom > l.top })
    }

/** Taps the [bascule] of [libelle] once it shows the opposite of [vers], then waits until the screen shows [vers]. */
fun ComposeTestRule.basculer(libelle: String, vers: Boolean) {
    fun montre(etat: Boolean) = waitUntil(10_000) { runCatching { bascule(libelle).assert(if (etat) isOn() else isOff()) }.isSuccess }
    montre(!vers)
    bascule(libelle).performClick()
    montre(vers)
}

/** Every text on screen, fields' contents in brackets, in tree order. */
fun ComposeTestRule.textes(): List<String> {
    val textes = mutableListOf<String>()
    fun lire(n: androidx.compose.ui.semantics.SemanticsNode) {
        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.let { textes.add("[${it.text}]") }
        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.forEach { textes.add(it.text) }
        n.children.forEach { lire(it) }
    }
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { lire(it) }
    return textes
}

/** The replacement server of stubs/, in process on a free port, seeded with stubs/graine.json. */
class ServeurLocal : org.junit.rules.ExternalResource() {
    lateinit var magasin: com.pelriza.serveur.Magasin
    lateinit var serveur: com.pelriza.serveur.Serveur
    var port = 0
    val base get() = "http://127.0.0.1:$port"

    override fun before() {
        magasin = com.pelriza.serveur.Magasin.depuis(org.json.JSONObject(java.io.File("stubs/graine.json").readText()))
        serveur = com.pelriza.serveur.Serveur(magasin)
        port = serveur.demarrer()
    }

    override fun after() = serveur.arreter()

    /** A session of a seeded account, as the standalone server prints it (the kp_session extra). */
    fun session(email: String) = "session=" + magasin.ouvrirSession(magasin.compte(email)!!)
}

/** Under Robolectric a dialog's window is not redrawn after its first frame, so Compose content there that asks
 *  for a new layout (a text field) never settles and the test never gets idle: while a test runs, this lays the
 *  dialogs' Compose roots out on the main thread as a redraw would. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class DialoguesRedessines : org.junit.rules.ExternalResource() {
    private var fil: Thread? = null
    private fun racines(v: android.view.View, out: MutableList<androidx.compose.ui.node.RootForTest>) {
        if (v is androidx.compose.ui.node.RootForTest) out.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) racines(v.getChildAt(i), out)
    }
    override fun before() {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        fil = Thread {
            try {
                while (true) {
                    Thread.sleep(20)
                    main.post {
                        val r = mutableListOf<androidx.compose.ui.node.RootForTest>()
                        org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach { d -> d.window?.decorView?.let { racines(it, r) } }
                        r.forEach { it.measureAndLayoutForTest() }
                        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
                    }
                }
            } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; start() }
    }
    override fun after() { fil?.interrupt() }
}

/** Test classes share one Robolectric sandbox: a test that ends while Compose's apply of state written outside a
 *  composition is still queued leaves later writes unapplied, and Compose then never becomes idle. Espresso's
 *  idling resources are polled at each wait for idleness: this one applies them there. */
object AppliquerEcritures : androidx.test.espresso.IdlingResource {
    override fun getName() = "AppliquerEcritures"
    override fun isIdleNow() = true.also { androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications() }
    override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    fun brancher() { androidx.test.espresso.IdlingRegistry.getInstance().register(this) }
}
