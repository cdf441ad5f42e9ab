/*
 * Loads the Masse detail for one period and the period before it, then publishes the results into
 * Compose states. Invoking it derives both date ranges, turns the displayed range into week
 * offsets from the current week, and builds a month query fragment. It hands all of this to
 * ChargementMasseSalariale and waits for the result. It then writes the five states in a fixed
 * order, ending with the key that identifies this load.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** Le chargement du détail Masse : période affichée et période précédente, puis états
 *  appliqués ensemble. */
internal class DetailMasseChargement(
    private val rid: String?,
    private val semaine: Boolean,
    private val decalage: Int,
    private val auj: LocalDate,
    private val cle: String,
    private val reference: LocalDate,
    private val charge: MutableState<List<JSONObject>>,
    private val chargeAvant: MutableState<List<JSONObject>>,
    private val plans: MutableState<List<JSONObject>>,
    private val planMois: MutableState<JSONObject?>,
    private val cleChargee: MutableState<String>,
) {
    suspend operator fun invoke() {
        // With no rid, nothing is loaded and every state keeps its previous value.
        if (rid == null) return
        val (debut, fin) = detailMasseBornes(reference, semaine, decalage)
        // The same bounds computed one step earlier (decalage - 1) give the comparison period.
        val (deb, fi) = detailMasseBornes(reference, semaine, decalage - 1)
        // dayOfWeek.value is 1 for Monday, so this is the Monday of today's week; a Thursday (4)
        // goes back 3 days.
        val debCourante = auj.minusDays((auj.dayOfWeek.value - 1).toLong())
        val semaines =
            buildList {
                var ws = debut.minusDays((debut.dayOfWeek.value - 1).toLong())
                while (!ws.isAfter(fin)) {
                    // Both dates are Mondays, so the day count is an exact multiple of 7; for
                    // example, 14 days later gives w = 2.
                    val w = (java.time.temporal.ChronoUnit.DAYS.between(debCourante, ws) / 7).toInt()
                    // Weeks more than eight away from the current week, either way, are left out
                    // of the request.
                    if (w in -8..8) add(w)
                    ws = ws.plusDays(7)
                }
            }
        // LocalDate.toString() is ISO yyyy-MM-dd, so the first 7 characters are the year-month of
        // debut; week mode sends no month.
        val mois = if (semaine) "" else "&mois=" + debut.toString().substring(0, 7)
        val (tous, deja, jsonPlans) =
            coroutineScope {
                with(ChargementMasseSalariale(semaines, rid, debut, fin, deb, fi, mois)) { charger() }
            }
        // A null list from the loader is shown as empty.
        charge.value = tous ?: emptyList()
        chargeAvant.value = deja ?: emptyList()
        plans.value = jsonPlans.filterNotNull()
        // The month plan comes from the first entry before nulls are filtered, so a null first
        // entry gives null here.
        planMois.value = if (semaine) null else jsonPlans.firstOrNull()?.o("mois")
        // Set last, so the key changes only once all the data above is in place.
        cleChargee.value = cle
    }
}
