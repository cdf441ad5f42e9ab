/*
 * Calls the app's Api client and ReglagesModele directly against the local server, logged in as
 * the manager in init, and checks the rules for settings, closures, service hours and team meals.
 * Api.BASE is set before Api.init and connexion so that the client targets this server. post wraps
 * Api.obj in runBlocking so that assertions run in order. horairesDe and resumeHoraires are
 * checked on JSON built in the test.
 */
package com.pelriza.manager

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the settings screens rest on: settings saved one at a time (and reloaded on a refusal), the screens'
 *  config drawn from them, closures in their four forms, service hours read with their defaults. */
@RunWith(RobolectricTestRunner::class)
class ReglagesTest {
    @get:Rule val serveur = ServeurLocal()

    @Before fun init() {
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext())
        // Logs in once per test, so later Api calls run as the manager.
        runBlocking { Api.connexion("gerant@exemple.fr", "motdepasse") }
    }

    private fun post(chemin: String, corps: Map<String, Any?>) = runBlocking { Api.obj(chemin, "POST", corps) }
    /**
     * Turns each closure into date:motif; an empty motif leaves nothing after the colon.
     */
    private fun dates(f: JSONObject) = f.getJSONArray("dates").objets().map { it.getString("date") + ":" + it.getString("motif") }

    @Test fun reglageEnregistreRefuseOuBorne() {
        val rm = ReglagesModele("naan-gang-bourg")
        // charger runs first, and maj then changes one setting.
        runBlocking { rm.charger(); rm.maj("sonAvis", false) }
        assertFalse(rm.valeurs().getBoolean("sonAvis"))
        // The screens' config is derived from the settings: sons.avis follows sonAvis, while
        // sons.uber stays true.
        val ecrans = serveur.magasin.resto("naan-gang-bourg")!!.d.getJSONObject("ecranConfig")
        assertFalse(ecrans.getJSONObject("sons").getBoolean("avis"))
        assertTrue(ecrans.getJSONObject("sons").getBoolean("uber"))
        // Refusé : la valeur posée localement disparaît au rechargement.
        runBlocking { rm.maj("inconnu", 3) }
        assertFalse(rm.valeurs().has("inconnu"))
        // « Moins » ne descend pas sous le minimum du réglage.
        runBlocking { CoroutineScope(Dispatchers.IO).clampedMinUpdate(rm, "orangeMin", JSONObject().put("min", 1), 1) }
        assertEquals(1, rm.valeurs().getInt("orangeMin"))
    }

    @Test fun fermeturesSemaineAjoutRetraitListe() {
        val f = "api/manager/restaurants/comptoir-lyon/fermetures"
        // The weekly list keeps known days only and sorts them in week order: jeudi? is dropped
        // and dimanche moves after mardi.
        assertEquals("[\"mardi\",\"dimanche\"]",
            post(f, mapOf("semaine" to listOf("dimanche", "mardi", "jeudi?"))).getJSONArray("semaine").toString())
        post(f, mapOf("ajouter" to mapOf("date" to "2026-12-25", "motif" to "Noël")))
        post(f, mapOf("ajouter" to mapOf("date" to "2026-12-24")))
        // Dates come back sorted. Adding a date that is already there replaces its motif instead
        // of adding a second entry, and a date added without a motif gets an empty one.
        assertEquals(listOf("2026-12-24:", "2026-12-25:Fermé"),
            dates(post(f, mapOf("ajouter" to mapOf("date" to "2026-12-25", "motif" to "Fermé")))))
        // retirer removes the given date and leaves the others.
        assertEquals(listOf("2026-12-25:Fermé"), dates(post(f, mapOf("retirer" to "2026-12-24"))))
        // dates replaces the whole list in one call.
        assertEquals(listOf("2027-01-01:An"), dates(post(f, mapOf("dates" to listOf(mapOf("date" to "2027-01-01", "motif" to "An"))))))
        // A refusal surfaces as ApiErreur carrying the server's message; null would mean the
        // request was accepted.
        val refus = try { post(f, mapOf("ajouter" to mapOf("date" to "25/12"))); null } catch (e: ApiErreur) { e.message }
        assertEquals("Date invalide : 25/12.", refus)
        // The GET shows the weekly days unchanged by the date edits and by the refusal.
        assertEquals("[\"mardi\",\"dimanche\"]", runBlocking { Api.obj(f) }.getJSONArray("semaine").toString())
    }

    @Test fun horairesParDefautFermesEtResumes() {
        // A missing key gives defaults for all 7 days, each with the midi and soir services.
        val defaut = horairesDe(JSONObject(), "horaires")
        assertEquals(7, defaut.size)
        assertEquals("Midi 11:30–14:30 · Soir 18:30–22:30", resumeHoraires(defaut))
        val v = JSONObject("""{"horaires": {"mardi": [], "lundi": [{"debut": "12:00", "fin": "14:00", "service": "midi"}]}}""")
        val h = horairesDe(v, "horaires")
        // An empty list means that day is closed; mercredi, which is absent from the object, falls
        // back to its two default services.
        assertEquals(emptyList<Any>(), h["mardi"])
        assertEquals(listOf(Triple("12:00", "14:00", "midi")), h["lundi"])
        assertEquals(2, h["mercredi"]!!.size)
        // Different days are summed up as Selon les jours, and seven empty days as a closed week.
        assertEquals("Selon les jours", resumeHoraires(h))
        assertEquals("Fermé toute la semaine", resumeHoraires(h.mapValues { emptyList() }))
    }

    @Test fun repasParSemaineOuMoisDepuisLesReponsesDeLaTablette() {
        // Appends straight to the store's repas list, as the tablet's answers would leave them.
        fun repas(jour: String, service: String, vararg noms: String) = serveur.magasin.resto("naan-gang-bourg")!!.liste("repas")
            .put(JSONObject().put("jour", jour).put("service", service).put("noms", org.json.JSONArray(noms.toList())))
        // Same day, midi with two names and soir with none, plus another midi with one name: 3
        // meals taken by 2 people within the week.
        repas("2026-12-14", "midi", "Léa", "Karim"); repas("2026-12-14", "soir"); repas("2026-12-16", "midi", "Karim")
        repas("2026-11-30", "midi", "Zoé")
        val r = "api/manager/restaurants/naan-gang-bourg/repas-equipe"
        val semaine = runBlocking { Api.obj("$r?du=2026-12-14&au=2026-12-20") }.getJSONObject("repasEquipeView")
        assertEquals("Semaine du 14 décembre", semaine.getString("titre"))
        assertEquals("3 repas pris, par 2 personnes.", semaine.getString("resume"))
        assertEquals(listOf("Karim", "Léa"), semaine.getJSONArray("personnes").objets().map { it.getString("nom") })
        val jours = semaine.getJSONArray("jours").objets()
        // The days come newest first.
        assertEquals(listOf("2026-12-16", "2026-12-14"), jours.map { it.getString("jour") })
        // A day with no soir entry has no soir key, while a soir entry with no names shows pris as
        // false.
        assertFalse(jours[0].has("soir"))
        assertFalse(jours[1].getJSONObject("soir").getBoolean("pris"))
        val mois = runBlocking { Api.obj("$r?du=2026-11-01&au=2026-11-30") }.getJSONObject("repasEquipeView")
        // A whole-month range is titled by the month, and it counts only the one person who ate
        // that month.
        assertEquals("Novembre 2026 : Zoé", mois.getString("titre") + " : " + mois.getJSONArray("personnes").objets().joinToString { it.getString("nom") })
    }
}
