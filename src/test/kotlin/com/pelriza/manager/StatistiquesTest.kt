/*
 * Exercises the manager's statistics through the full app launched with a manager session, after
 * seeding orders over several days through the till's order route. It then checks the sales
 * aggregation rules by calling Api and StatsModele directly. commande turns a local date and hour
 * into epoch milliseconds in the system zone and sets the end time attente minutes later; ouvrir
 * launches the app, opens Statistiques and runs the test body while the app stays open. Dates
 * derive from auj, the current time moved back five hours.
 */
package com.pelriza.manager

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Statistiques jobs (D1–D4) through StatistiquesView as the manager's Statistiques section opens it, against the
 *  replacement server holding orders of several days; then the sales rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class StatistiquesTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Subtracting five hours rolls the reference day over at 05:00: at 03:00 on a Tuesday, auj is
     * still Monday.
     */
    private val auj = LocalDateTime.now().minusHours(5).toLocalDate()
    /**
     * Monday of auj's ISO week; on a Monday lundi equals auj.
     */
    private val lundi = auj.with(DayOfWeek.MONDAY)
    private fun ms(j: LocalDate, h: Int, m: Int = 0) = j.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** An order posted by the till's webhook, ready `attente` minutes later. */
    private fun commande(j: LocalDate, h: Int, montant: Int, mode: String = "SIT_IN", rid: String = "naan-gang-bourg", m: Int = 0, attente: Int = 9) {
        // The order id joins start time, restaurant and amount, so two orders at the same minute
        // get distinct ids only if restaurant or amount differ.
        poster("caisse/${serveur.magasin.resto(rid)!!.jeton}/commande", JSONObject().put("id", "c${ms(j, h, m)}$rid$montant")
            .put("s", ms(j, h, m)).put("e", ms(j, h, m) + attente * 60_000).put("montant", montant).put("mode", mode))
    }

    /** The seeded manager's app, opened on its Statistiques section (first restaurant, naan-gang-bourg). */
    private fun ouvrir(bloc: () -> Unit) = lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
        clic("Statistiques")
        compose.attendre("Aujourd'hui, en direct", sousChaine = true)
        bloc()
    }

    private fun clic(texte: String, n: Int = 0) {
        compose.attendre(texte)
        // performScrollTo fails for nodes outside a scrollable container, so that failure is
        // ignored and the click still happens; n picks among nodes with the same text.
        compose.onAllNodesWithText(texte)[n].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The period arrows: the buttons with no text beside the period's title. */
    private fun fleche(titre: String) = hasClickAction() and hasAnySibling(hasText(titre)) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    @Test fun semaineCommandesCaPanierSemaineDAvantCanalEtMasque() {
        commande(auj, 12, 2000)
        commande(auj, 20, 3000, "DELIVERY")
        // On a Monday lundi is auj, so the extra Monday order is only added when Monday is earlier
        // in the week, keeping the counts below exact.
        if (lundi < auj) commande(lundi, 13, 1000)
        // Exactly seven days back lies in the previous week, giving that week one order, a basket
        // of 15.0.
        commande(auj.minusDays(7), 12, 1500)
        // Week revenue in cents is 2000 + 3000, plus 1000 when the Monday order exists; the basket
        // is ca / 100 / n euros, so 6000 cents over 3 orders gives 20.0.
        val ca = 5000 + if (lundi < auj) 1000 else 0
        val n = if (lundi < auj) 3 else 2
        ouvrir {
            clic("Semaine")
            val titre = court(lundi) + " – " + court(lundi.plusDays(6))
            compose.attendre(panier(ca / 100.0 / n))
            compose.attendre(euros(ca))
            // La flèche de gauche : la semaine d'avant et sa seule commande ; celle de droite revient.
            compose.onAllNodes(fleche(titre))[0].performClick()
            val avant = court(lundi.minusDays(7)) + " – " + court(lundi.minusDays(1))
            compose.attendre(avant)
            compose.attendre(panier(15.0))
            // Index 1 is the right arrow, which moves forward again to the current week.
            compose.onAllNodes(fleche(avant))[1].performClick()
            compose.attendre(titre)
            // Canal « livraison seulement » : la commande livrée seule.
            clic("Options · comparé à l'an dernier")
            clic("Livraison seulement")
            compose.attendre("Chiffre d'affaires · livraison seule")
            // Delivery only keeps the single 3000-cent order, a basket of 30.0.
            compose.attendre(panier(30.0))
            // CA masqué : la tuile du CA le cache quand le graphique montre les commandes.
            compose.onNodeWithContentDescription("Masquer le chiffre d'affaires").performClick()
            clic("Commandes")
            compose.attendre("•••• €")
            // Son sous-titre « par jour » aussi, sans quoi le total se déduirait.
            compose.attendre("par jour : •••• €")
            // The masking choice persists in Api.prefs under caMasque.
            assertEquals(true, Api.prefs.getBoolean("caMasque", false))
        }
    }

    /**
     * Today's live figure for the first restaurant is 1250 + 2750 = 4000 cents; yesterday's 9900
     * is left out, and 4200 belongs to the other restaurant, shown only once all restaurants are
     * selected.
     */
    @Test fun caEnDirectEtTousLesRestaurants() {
        commande(auj, 11, 1250)
        commande(auj, 19, 2750, "DELIVERY")
        commande(auj.minusDays(1), 12, 9900)
        commande(auj, 12, 4200, rid = "comptoir-lyon")
        ouvrir {
            compose.attendre(euros(4000))
            clic("Tous les restaurants")
            compose.attendre("Le Comptoir de Lyon", sousChaine = true)
            compose.attendre("Le Comptoir de Bourg", sousChaine = true)
            compose.attendre(euros(4200))
            assertEquals(true, Api.prefs.getBoolean("directTous", false))
        }
    }

    @Test fun detailDuCaParJourDeSemaineEtJourneeParTranche() {
        // Noon orders of 2000, 2100 and 2200 cents today, yesterday and two days ago; the extra
        // 1000 at 12:20 brings today's noon hour to 3000.
        for (k in 0L..2L) commande(auj.minusDays(k), 12, 2000 + 100 * k.toInt())
        commande(auj, 12, 1000, m = 20)
        ouvrir {
            clic("3 mois")
            clic("Commandes")
            clic("Chiffre d'affaires")
            compose.attendre("Par jour de la semaine")
            compose.onAllNodesWithText("Fermer")[0].performClick()
            clic("Jour")
            compose.attendre("Heure par heure")
            // La seule tranche (12 h) occupe toute la largeur du graphique, juste au-dessus de sa légende.
            val b = compose.onAllNodesWithText(" Midi")[0].performScrollTo().fetchSemanticsNode().boundsInRoot
            compose.onNode(isRoot() and hasAnyDescendant(hasText("Heure par heure"))).performTouchInput { click(Offset(b.left + 100f, b.top - 80f)) }
            compose.attendre("Entre 12 h et 12 h 59")
            compose.attendre(euros(3000))
        }
    }

    /**
     * One 2-hour shift at 1500 cents an hour costs 3000 cents; 30.0 % is 3000 over 10000, the
     * order's amount before tax.
     */
    @Test fun masseSalarialeDeLaSemaineEtSemaineSuivante() {
        commande(auj, 12, 11000)
        val r = serveur.magasin.resto("naan-gang-bourg")!!
        // Le logiciel de paie envoie le planning du jour : 2 h à 15 € = 30 € pour 100 € HT.
        poster("paie/${r.jeton}/planning", JSONObject().put("coutHeure", 1500)
            .put("shifts", JSONArray().put(JSONObject().put("date", auj.toString()).put("prenom", "Karim").put("debut", "10:00").put("fin", "12:00"))))
        ouvrir {
            clic("Semaine")
            compose.attendre("30,0 %")
            clic("Masse salariale")
            compose.attendre("Planning de la semaine")
            val titre = court(lundi) + " – " + court(lundi.plusDays(6))
            // The week title appears twice; the second occurrence's bottom edge places the swipe
            // 500 px below it, over the planning.
            val b = compose.onAllNodesWithText(titre)[1].fetchSemanticsNode().boundsInRoot
            // A right-to-left swipe from 80 % to 20 % of the width moves to the following week.
            compose.onNode(isRoot() and hasAnyDescendant(hasText("Planning de la semaine"))).performTouchInput { swipe(Offset(width * 0.8f, b.bottom + 500f), Offset(width * 0.2f, b.bottom + 500f), 300) }
            compose.attendre(court(lundi.plusDays(7)) + " – " + court(lundi.plusDays(13)))
        }
    }

    /**
     * Sends raw JSON with no cookie, the restaurant being named by its jeton in the path; any
     * status other than 200 fails the test.
     */
    private fun poster(chemin: String, corps: JSONObject) = (URL("${serveur.base}/$chemin").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(corps.toString().toByteArray()) }
        assertEquals(200, responseCode)
    }

    /** Sales rules: the day changes at 05:00, the evening starts at 16:00, delivery is a share of both, the
     *  channel filter splits it back; the wait calendar counts orders over the target. */
    @Test fun reglesDesVentes() {
        // Api is set up by hand because these rules are checked without any UI.
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext())
        val url = Api.BASE.toHttpUrl()
        Api.cookies.saveFromResponse(url, listOf(Cookie.parse(url, serveur.session("gerant@exemple.fr") + "; Path=/")!!))
        val j = auj.minusDays(1)
        // 15:59 still counts as midday, 16:00 starts the evening, and 04:30 the next calendar day
        // still belongs to j because the day changes at 05:00.
        commande(j, 15, 1000, m = 59, attente = 6)
        commande(j, 16, 3000, "DELIVERY")
        commande(j.plusDays(1), 4, 500, m = 30)
        val v = runBlocking { Api.obj("api/manager/restaurants/naan-gang-bourg/ventes?ttc=1&du=$j&au=$j&rdu=$j&rau=$j") }
        val jour = v.a("jours").objets().single()
        // Midday holds the 15:59 order (1/1000); evening holds 16:00 and 04:30, 3000 + 500 = 3500;
        // liv counts the 3000 delivery again as a share of those totals.
        assertEquals("1/1000 2/3500 1/3000", listOf("midi", "soir", "liv").joinToString(" ") { "${jour.o(it)!!.i("n")}/${jour.o(it)!!.i("ca")}" })
        val cal = runBlocking { Api.tab("api/restaurants/naan-gang-bourg/calendar?month=${j.toString().take(7)}") }.objets()
        // Both evening orders keep the default 9-minute wait and count as slow, while the 6-minute
        // midday order does not, so the target lies between the two.
        assertEquals("midi 1 0 soir 2 2", cal.filter { it.s("date") == j.toString() }.joinToString(" ") { "${it.s("period")} ${it.i("count")} ${it.i("slowCount")}" })
        // The channel filter splits the day's 4500: liv keeps the delivery, hors the other two
        // (1000 + 500), tout all three.
        for ((canal, attendu) in listOf("liv" to "1/3000", "hors" to "2/1500", "tout" to "3/4500")) {
            // A fresh StatsModele per channel keeps state from one load out of the next.
            val m = StatsModele().apply { periode = "jour"; repere = j; this.canal = canal }
            runBlocking { m.charger("naan-gang-bourg") }
            assertEquals(canal, attendu, m.jours.single().total.let { "${it.commandes}/${it.caCentimes}" })
        }
    }
}
