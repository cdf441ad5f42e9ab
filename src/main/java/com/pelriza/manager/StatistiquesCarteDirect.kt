/*
 * Runs an endless refresh loop that fills the Compose state holders of a live sales card once a
 * minute. Each pass fetches sales over `ecart` days and payroll, keeping the shown value when a
 * fetch throws, then the alert thresholds, then, if a screen URL is given, the mean wait per hour
 * since 5:00. The caller must run it in a coroutine it can cancel, because the loop has no exit of
 * its own.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Rafraichit chaque minute les donnees de la carte de ventes en direct : ventes,
 * masse salariale, reglages d'alerte et temps d'attente moyen par heure.
 */
internal suspend fun chargerCarteDirect(
    restoId: String, ecart: Int, ecranUrl: String?,
    dState: MutableState<org.json.JSONObject?>,
    masseDState: MutableState<org.json.JSONObject?>,
    objectifHState: MutableState<Double>,
    orangeHState: MutableState<Double>,
    attenteHState: MutableState<Map<Int, Pair<Double, Int>>>,
) {
    while (true) {
        // Donnees serveur (ventes sur `ecart` jours + masse salariale) : en cas d'echec
        // on garde la valeur deja affichee.
        val direct = try {
            o(Api.obj("api/manager/restaurants/$restoId/ventes-direct?jours=$ecart"), "direct")
        } catch (e: Exception) { dState.value }
        dState.value = direct
        val masse = try {
            o(Api.obj("api/manager/restaurants/$restoId/masse-salariale"), "masse")
        } catch (e: Exception) { masseDState.value }
        masseDState.value = masse
        // Reglages d'alerte (objectif/orange).
        try {
            val val_ = o(Api.obj("api/manager/restaurants/$restoId/reglages"), "valeurs")
            val_?.let { d(it, "objectifMin")?.let { objectifHState.value = it } }
            val_?.let { d(it, "orangeMin")?.let { orangeHState.value = it } }
        } catch (e: Exception) {}
        // Temps d'attente moyen par heure depuis 5 h : commandes lues sur l'ecran par
        // tranches de 6 h, dedoublonnees, puis groupees par heure de depart.
        if (ecranUrl != null) {
            try {
                val dateFin = java.util.Calendar.getInstance()
                val finTs = dateFin.timeInMillis
                dateFin.set(java.util.Calendar.HOUR_OF_DAY, 5)
                dateFin.set(java.util.Calendar.MINUTE, 0)
                dateFin.set(java.util.Calendar.SECOND, 0)
                // If now is before 5:00, today's 5:00 lies ahead, so the window starts at 5:00 the
                // day before: at 3:40 it begins yesterday at 5:00, at 14:00 today at 5:00.
                if (dateFin.timeInMillis > finTs) dateFin.add(java.util.Calendar.DAY_OF_MONTH, -1)
                val debutTs = dateFin.timeInMillis

                val collectees = mutableListOf<org.json.JSONObject>()
                // Keys join "s" and "startTime", so an order returned by two adjacent windows is
                // counted once.
                val cles = LinkedHashSet<String>()
                var curseur = debutTs
                while (curseur < finTs) {
                    // Windows span at most 6 h: from 5:00 to 14:30 the calls cover 5:00 to 11:00,
                    // then 11:00 to 14:30. A timeout or failure on any window abandons the whole
                    // wait computation for this pass, so the previous map stays.
                    val suite = minOf(finTs, curseur + 6 * 3600_000L)
                    val raw = withTimeout(10_000L) {
                        Api.brut("", url = "$ecranUrl?since=$curseur&until=$suite")
                    }
                    val tab = a(org.json.JSONObject(raw), "orders")
                    for (cmd in objets(tab)) {
                        val cle = "${cmd.optString("s")}-${cmd.optString("startTime")}"
                        if (cles.add(cle)) collectees.add(cmd)
                    }
                    curseur = suite
                }

                fun isoVersMs(str: String): Long? = try {
                    // Blank text and the text "null" count as missing, and parse errors also
                    // return null, so the order is skipped.
                    if (str.isBlank() || str == "null") null
                    else java.time.Instant.parse(str).toEpochMilli()
                } catch (e: Exception) { null }

                val cal = java.util.Calendar.getInstance()
                val gParHeure = mutableMapOf<Int, Pair<Double, Int>>()
                for (cmd in collectees) {
                    // Commandes boissons exclues ; attentes hors [0, 120) min ignorees.
                    if (cmd.optBoolean("boissons") || cmd.optBoolean("dr") || cmd.optBoolean("drinksOnly")) continue
                    val depart: Long
                    val delai: Double
                    val sInts = !cmd.isNull("s") && cmd.has("s")
                    val waitNum = !cmd.isNull("wait") && cmd.has("wait")
                    // Numeric "s" and "wait" are used when both are present, with s read as epoch
                    // milliseconds. Otherwise the wait comes from the ISO start and end times:
                    // 12:00:00Z to 12:07:30Z gives 7.5 min.
                    if (sInts && waitNum) {
                        depart = cmd.optDouble("s").toLong()
                        delai = cmd.optDouble("wait")
                    } else {
                        val debutMs = isoVersMs(cmd.optString("startTime")) ?: continue
                        val finMs = isoVersMs(cmd.optString("endTime")) ?: continue
                        depart = debutMs
                        delai = (finMs - debutMs) / 60000.0
                    }
                    if (delai < 0 || delai >= 120) continue
                    // Orders that started before the 5:00 window start are dropped, even if a
                    // fetched window returned them.
                    if (depart < debutTs) continue
                    cal.timeInMillis = depart
                    // The hour is taken in the device's default time zone.
                    val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
                    val (somme, compte) = gParHeure[h] ?: Pair(0.0, 0)
                    gParHeure[h] = Pair(somme + delai, compte + 1)
                }
                // Each hour maps to (mean minutes, count): waits of 4 and 6 in hour 12 give (5.0,
                // 2). Every entry has a count of at least 1, so the division never divides by
                // zero.
                attenteHState.value = gParHeure.mapValues { (_, v) -> Pair(v.first / v.second, v.second) }
            } catch (e: Exception) {}
        }
        // The pause runs after every pass, whether or not its fetches succeeded.
        delay(60_000)
    }
}
