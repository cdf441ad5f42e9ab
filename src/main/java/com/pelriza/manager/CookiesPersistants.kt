/*
 * Keeps OkHttp cookies in memory keyed by name and writes the whole set to the "cookies"
 * preference after every change. Each saved entry is "name|cookie", and entries are parsed back
 * against Api.BASE. A cookie with the same name replaces the earlier one, whatever its domain.
 */
package com.pelriza.manager

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class CookiesPersistants(private val prefs: SharedPreferences) : CookieJar {
    /** name -> cookie, gardés en mémoire. */
    private val memoire = mutableMapOf<String, Cookie>()

    init {
        for (entree in prefs.getStringSet("cookies", emptySet())!!) {
            // Skips entries with no separator, and entries whose separator sits at index 0 because
            // their name would be empty.
            val i = entree.indexOf('|'); if (i <= 0) continue
            Cookie.parse(Api.BASE.toHttpUrl(), entree.substring(i + 1))?.let { memoire[entree.substring(0, i)] = it }
        }
    }

    @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) {
            // An already expired cookie, such as one sent to delete a value, removes the stored
            // cookie of that name.
            if (c.expiresAt < System.currentTimeMillis()) memoire.remove(c.name) else memoire[c.name] = c
        }
        sauver()
    }

    /**
     * Expired cookies can stay stored, but this filter leaves them out and sends only cookies that
     * match the request URL.
     */
    @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> =
        memoire.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

    @Synchronized fun vider() { memoire.clear(); sauver() }

    /** Valeur d'en-tête `Cookie:` construite à partir des cookies en mémoire. */
    @Synchronized fun entete(): String = memoire.values.joinToString("; ") { "${it.name}=${it.value}" }

    private fun sauver() {
        prefs.edit()
            .putStringSet("cookies", memoire.entries.map { "${it.key}|${it.value}" }.toSet())
            .apply()
    }
}
