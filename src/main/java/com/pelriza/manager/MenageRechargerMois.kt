/*
 * Reloads the month list by passing all four arguments unchanged to menageViewChargerMois, its
 * only step.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun menageRechargerMois(
    semaineHisto: MutableState<Int>,
    url: String,
    mois: MutableState<List<JSONObject>>,
    message: MutableState<String?>
) {
    menageViewChargerMois(semaineHisto, url, mois, message)
}
