/*
 * Tests the home-screen widget under Robolectric. The Glance widget is composed into RemoteViews,
 * those are inflated into real views, and the visible texts are read from them. The test first
 * launches the app with no session and expects only the sign-in prompt. It then posts two orders
 * to the local server and launches again with a session. Finally it checks the restaurant name,
 * average wait and day's total at full and compact sizes.
 */
package com.pelriza.manager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home-screen widget as Glance draws it (KpWidget.provideGlance → RemoteViews), against the server. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val serveur = ServeurLocal()

    /** The widget's texts at [taille], drawn as the launcher would from its RemoteViews. */
    @OptIn(androidx.glance.ExperimentalGlanceApi::class)
    private fun widget(taille: DpSize = DpSize(250.dp, 250.dp)): List<String> = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // compose renders the widget at the requested size, and apply inflates the RemoteViews
        // into views under a FrameLayout parent.
        val vue = KpWidget().compose(ctx, size = taille).apply(ctx, FrameLayout(ctx))
        val textes = mutableListOf<String>()
        // Depth-first walk; only visible TextViews are kept, in tree order, so hidden texts never
        // reach the assertions.
        fun lire(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) textes.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { lire(v.getChildAt(it)) }
        }
        lire(vue)
        textes
    }

    @Test fun nomAttenteEtCaDuJourPuisInvitationHorsConnexion() {
        // Launched and closed at once with no session.
        lancer(serveur.base).use { }
        assertEquals(listOf("Ouvre Kitchen Pulse pour te connecter"), widget())

        // The !! fails the test if the seeded data lacks this restaurant.
        val resto = serveur.magasin.resto("naan-gang-bourg")!!
        // No service hours: the average wait covers the whole day, whatever the time the test runs.
        resto.d.put("fermetures", JSONObject().put("semaine", org.json.JSONArray(listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"))))
        val t = System.currentTimeMillis()
        val min = 60_000L
        // Times are minutes before now: order a takes 10−5 = 5 min, b takes 8−4 = 4 min, so the
        // average is 4.5 min, shown as "4:30".
        fun commande(id: String, s: Long, e: Long, montant: Int) = poster("${serveur.base}/caisse/${resto.jeton}/commande",
            JSONObject().put("id", id).put("s", t - s * min).put("e", t - e * min).put("montant", montant).put("mode", "SIT_IN"))
        // Amounts sum to 1850 + 2400 = 4250, which the widget must show as "43 €".
        commande("a", 10, 5, 1850)
        commande("b", 8, 4, 2400)
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use { }
        val textes = widget()
        // The texts read are passed as the failure message, so a failing run shows what the widget
        // drew.
        assertTrue(textes.toString(), textes.containsAll(listOf("Le Comptoir de Bourg", "4:30", "43 €")))
        // The compact widget keeps the name and the wait.
        assertTrue(widget(DpSize(110.dp, 110.dp)).containsAll(listOf("Le Comptoir de Bourg", "4:30")))
    }
}
