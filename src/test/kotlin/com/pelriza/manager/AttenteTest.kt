/*
 * Checks the wait figures the local server derives from orders posted to the till endpoint and
 * serves through the screen's data.json, orders.json and curves.json, plus the tablet's own
 * readers of that data (etatChrono, repasDue, bientotDue). Each test changes one restaurant's
 * settings in the server's store in place, then posts orders whose timestamps are epoch
 * milliseconds back-dated from now in whole minutes, then reads the results.
 */
package com.pelriza.manager

import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The rules the tablet and Attente rest on: the server's wait metrics from the till's orders, and the
 *  tablet's own reading of data.json (chrono, meal and "soon" questions). */
class AttenteTest {
    @get:Rule val serveur = ServeurLocal()

    private val resto get() = serveur.magasin.resto("naan-gang-bourg")!!
    private val ecran get() = "${serveur.base}/t/${resto.jeton}"
    private fun lire(chemin: String) = JSONObject(URL("$ecran/$chemin").readText())
    /**
     * Posts one order to this restaurant's till; a refused body comes back with a code field, 400
     * for one that lacks an id.
     */
    private fun caisse(corps: JSONObject) = poster("${serveur.base}/caisse/${resto.jeton}/commande", corps)
    private val min = 60_000L
    /**
     * Monday first, so semaine[dayOfWeek.value - 1] turns java.time's 1 to 7 into the day's name.
     */
    private val semaine = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
    private fun sansService() { resto.d.put("fermetures", JSONObject().put("semaine", JSONArray(semaine))) }

    @Test fun attenteEnDirectSansLesBoissonsPuisResumeDesServies() {
        sansService()
        val t = System.currentTimeMillis()
        // The drinks-only order is the oldest, at 9 minutes, yet it counts neither in
        // ordersInProgress (2, for a and b) nor as the first wait (5.0, from a); it only shows in
        // ngLog.
        caisse(JSONObject().put("id", "boisson").put("num", 1).put("s", t - 9 * min).put("boissons", true))
        caisse(JSONObject().put("id", "a").put("num", 2).put("s", t - 5 * min).put("montant", 1200).put("mode", "SIT_IN"))
        caisse(JSONObject().put("id", "b").put("num", 3).put("s", t - 3 * min))
        var ng = lire("data.json").getJSONObject("ng")
        assertEquals(2, ng.getInt("ordersInProgress"))
        assertEquals(5.0, ng.getDouble("firstOrderWaitMin"), 0.1)
        assertTrue(ng.getBoolean("inRush") && ng.getBoolean("caisseReliee"))
        assertTrue(lire("data.json").getJSONArray("ngLog").toString().contains("\"drinksOnly\":true"))

        // Closing posts carry only id and e, and land on the open orders with those ids: a waited
        // 5 - 1 = 4 minutes and b 3 - 0 = 3, so max 4, min 3, average 3.5, count 2.
        caisse(JSONObject().put("id", "a").put("e", t - 1 * min))
        caisse(JSONObject().put("id", "b").put("e", t))
        ng = lire("data.json").getJSONObject("ng")
        assertEquals(0, ng.getInt("ordersInProgress"))
        val resume = ng.getJSONObject("rushSummary")
        assertEquals(listOf(4.0, 3.0, 3.5, 2.0), listOf("maxMin", "minMin", "avgMin", "count").map { resume.getDouble(it) })

        // The range from t-6 to t-4 minutes holds only a's start at t-5, so exactly one order
        // comes back.
        val commandes = lire("orders.json?from=${t - 6 * min}&to=${t - 4 * min}").getJSONArray("orders")
        assertEquals(1, commandes.length())
        assertEquals(4.0, commandes.getJSONObject(0).getDouble("wait"), 0.001)
        assertEquals(400, caisse(JSONObject().put("montant", 5)).getInt("code"))
    }

    @Test fun habituelEtCourbesDesMemesJoursPasses() {
        val ilYaUneSemaine = LocalDate.parse(jourService()).minusWeeks(1)
        // Gives the weekday one week before the service day a midi service from 11:00 to 13:00,
        // then one 20-minute order at noon that day.
        resto.objet("valeurs").put("horaires", JSONObject().put(semaine[ilYaUneSemaine.dayOfWeek.value - 1],
            JSONArray().put(JSONObject().put("service", "midi").put("debut", "11:00").put("fin", "13:00"))))
        val midi = ilYaUneSemaine.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        caisse(JSONObject().put("id", "x").put("num", 7).put("s", midi).put("e", midi + 20 * min))
        val d = lire("data.json").getJSONObject("ng")
        val prevision = d.getJSONObject("forecast")
        // With that one past day, the forecast is named after its weekday and peaks at the same
        // value as that day's midi curve, which is keyed date-service.
        assertEquals("${semaine[ilYaUneSemaine.dayOfWeek.value - 1]} dernier", prevision.getString("scope"))
        val valeurs = prevision.getJSONArray("values")
        assertEquals(15.0, (0 until valeurs.length()).maxOf { valeurs.getDouble(it) }, 0.001)
        val courbe = lire("curves.json").getJSONArray("curves").getJSONObject(0)
        assertEquals("$ilYaUneSemaine-midi", courbe.getString("key"))
        assertEquals(15.0, (0 until courbe.getJSONArray("buckets").length()).maxOf { courbe.getJSONArray("buckets").getDouble(it) }, 0.001)
    }

    /**
     * With every day closed there are no windows, yet meal sign-ups still work: names keep their
     * order, retirer removes one, and an empty name gets 400.
     */
    @Test fun jourFermeSansServiceEtInscriptionsAuRepas() {
        sansService()
        val d = lire("data.json")
        assertEquals(0, d.getJSONArray("fenetres").length())
        assertTrue(!d.getJSONObject("ng").has("window"))
        val repas = mapOf("jour" to "2030-01-07", "service" to "midi")
        fun envoyer(nom: String, retirer: Boolean) = poster("$ecran/repas/avant", JSONObject(repas + ("nom" to nom) + ("retirer" to retirer)))
        envoyer("Karim", false)
        assertEquals("[\"Karim\",\"Claire\"]", envoyer("Claire", false).getJSONArray("noms").toString())
        assertEquals("[\"Claire\"]", envoyer("Karim", true).getJSONArray("noms").toString())
        assertEquals(400, envoyer("", false).getInt("code"))
    }

    private fun donnees(ng: JSONObject) = JSONObject().put("ng", ng)

    @Test fun chronoColoreEtProlongeAuPlusHuitSecondes() {
        val t = 1_000_000_000.0
        fun etat(attente: Double, lu: Double) = etatChrono(donnees(JSONObject().put("inRush", true).put("ordersInProgress", 1)
            .put("firstOrderWaitMin", attente)), lu, 0.0, 7.0, 5.0, t)
        assertEquals("—", etatChrono(null, 0.0, 0.0, 7.0, 5.0, t).valeur)
        // Read 60 s ago at 4.0 minutes, the chrono shows 4:08 rather than 5:00: it runs on from
        // the reading by 8 seconds at most.
        assertEquals("4:08" to 0, etat(4.0, t - 60_000).let { it.valeur to it.alerte })
        // With the same trailing arguments 7.0 and 5.0, a 5-minute wait turns orange at alert 1
        // and 8 minutes turns red at alert 2 with the bar full.
        assertEquals(Inox.orange to 1, etat(5.0, t).let { it.couleur to it.alerte })
        assertEquals(Triple(Inox.rouge, 2, 1f), etat(8.0, t).let { Triple(it.couleur, it.alerte, it.remplissage) })
        // Out of rush it shows the last service's average instead: 3.5 minutes reads 3:30.
        val hors = etatChrono(donnees(JSONObject().put("inRush", false).put("rushSummary", JSONObject().put("avgMin", 3.5))), t, 0.0, 7.0, 5.0, t)
        assertEquals("3:30" to "Moyenne du dernier service", hors.valeur to hors.titre)
    }

    @Test fun repasDuDansLHeureAvantLeServiceTantQuePersonneNEstInscrit() {
        val jour = LocalDate.now().toString()
        fun fenetre(dansMin: Long) = JSONArray().put(JSONObject().put("jour", jour).put("periode", "soir")
            .put("debut", System.currentTimeMillis() + dansMin * min).put("fin", System.currentTimeMillis() + (dansMin + 60) * min))
        val d = JSONObject().put("fenetres", fenetre(30))
        // Due when the window starts in half an hour, keyed repas:day:period; not yet due at 90
        // minutes, and not due when repasActif is false or a name is already signed up for it.
        assertEquals(Repas("repas:$jour:soir", jour, "soir"), repasDue(d))
        assertNull(repasDue(JSONObject().put("fenetres", fenetre(90))))
        assertNull(repasDue(JSONObject(d.toString()).put("repasActif", false)))
        assertNull(repasDue(JSONObject(d.toString()).put("repas", JSONArray().put(JSONObject().put("jour", jour).put("service", "soir")
            .put("noms", JSONArray().put("Karim"))))))
        val out = JSONArray().put(JSONObject().put("name", "Frites").put("kind", "soon")).put(JSONObject().put("name", "Naan").put("kind", "soon").put("reste", "2"))
            .put(JSONObject().put("name", "Coca").put("kind", "rupture"))
        // Only soon items without a reste are kept: Naan has one and Coca is a rupture.
        assertEquals(listOf("Frites"), bientotDue(JSONObject().put("ruptures", JSONObject().put("out", out)))!!.items.map { it.getString("name") })
    }
}
