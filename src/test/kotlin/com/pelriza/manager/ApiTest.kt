/*
 * Checks the Api client against an in-process local server under Robolectric: cookies kept across
 * a restart unless expired, GET retries with an offline cache, writes never replayed, and server
 * messages carried in ApiErreur. Before each test Api is pointed at the fresh server and
 * reinitialised, because it is one object shared across tests.
 */
package com.pelriza.manager

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the account jobs rest on: persistent cookies, GET retries and offline cache, server messages. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val serveur = ServeurLocal()

    @Before fun init() {
        // BASE is set before init, so the client is built for this test's server.
        Api.BASE = serveur.base
        Api.init(ApplicationProvider.getApplicationContext())
        // Clears the offline state left by an earlier test.
        Api.horsLigneEtat.value = null
    }

    /**
     * Runs the block, requires an ApiErreur, and returns its message with the elapsed
     * milliseconds; any other exception propagates and fails the test.
     */
    private fun erreur(bloc: suspend () -> Unit): Pair<String?, Long> {
        val debut = System.currentTimeMillis()
        val e = try { runBlocking { bloc() }; null } catch (e: ApiErreur) { e }
        assertNotNull("ApiErreur attendue", e)
        return e!!.message to System.currentTimeMillis() - debut
    }

    @Test fun cookiesGardesApresRedemarrageSaufExpires() {
        val url = Api.BASE.toHttpUrl()
        Api.cookies.saveFromResponse(url, listOf(
            Cookie.parse(url, "session=abc; Path=/; Max-Age=3600")!!, Cookie.parse(url, "autre=x; Path=/; Max-Age=3600")!!))
        // A Max-Age of 0 deletes "autre", so only "session" should survive.
        Api.cookies.saveFromResponse(url, listOf(Cookie.parse(url, "autre=; Path=/; Max-Age=0")!!))
        // A new instance over the same prefs stands for an app restart.
        val relu = CookiesPersistants(Api.prefs)
        assertEquals(listOf("session=abc"), relu.loadForRequest(url).map { "${it.name}=${it.value}" })
        relu.vider()
        assertTrue(CookiesPersistants(Api.prefs).loadForRequest(url).isEmpty())
    }

    @Test fun getRejoueLeCacheHorsLigneSinonPasDeConnexion() {
        // Logging in and reading /me online puts that reply in the cache used after the stop.
        runBlocking { Api.connexion("gerant@exemple.fr", "motdepasse") }
        val enLigne = runBlocking { Api.obj("api/manager/me") }
        serveur.serveur.arreter()
        val (sansCache, duree) = erreur { Api.obj("api/equipe/restaurants") }
        assertEquals("Pas de connexion au serveur.", sansCache)
        // Two retries waiting 0.7 s then 1.4 s add up to at least 2100 ms.
        assertTrue("deux nouvelles tentatives (0,7 s puis 1,4 s) : $duree ms", duree >= 2100)
        val cache = runBlocking { Api.obj("api/manager/me") }
        assertEquals(enLigne.toString(), cache.toString())
        assertNotNull(Api.horsLigneEtat.value)
        val (ecriture, dureeEcriture) = erreur { Api.obj("api/auth/logout", "POST") }
        assertEquals("Pas de connexion au serveur.", ecriture)
        // A POST fails without any retry, so it ends before the first 700 ms wait.
        assertTrue("une écriture n'est jamais rejouée : $dureeEcriture ms", dureeEcriture < 700)
    }

    @Test fun messageDuServeurDansLErreur() {
        assertEquals("Adresse ou mot de passe incorrect.", erreur { Api.connexion("gerant@exemple.fr", "non") }.first)
        assertEquals("Session expirée : reconnecte-toi.", erreur { Api.obj("api/manager/me") }.first)
        assertEquals("Action refusée.", erreur { Api.tabletteEnvoyer(serveur.base + "/t/inconnu", "urgence", mapOf()) }.first)
    }
}
