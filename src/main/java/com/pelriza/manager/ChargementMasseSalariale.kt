package com.pelriza.manager

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

// Charge en parallèle (async) la masse salariale de la période d..f et de la période da..fa, puis le
// planning pour chaque décalage de `decs` (moisQ n'est ajouté qu'au premier). En cas d'erreur : liste
// vide pour la première période, null pour la seconde et pour chaque planning.
internal class ChargementMasseSalariale(
    private val decs: List<Int>,
    private val rid: String,
    private val d: LocalDate, private val f: LocalDate,
    private val da: LocalDate, private val fa: LocalDate,
    private val moisQ: String,
) {
    suspend fun CoroutineScope.charger(): Triple<List<JSONObject>?, List<JSONObject>?, List<JSONObject?>> {
        // Every request starts before any await, so all of them run concurrently. A failure here
        // gives an empty list, while the second period gives null.
        val dcDef = async { try { Api.obj("api/manager/restaurants/$rid/masse-salariale?du=$d&au=$f").o("masse")?.a("jours").objets() } catch (e: Exception) { emptyList<JSONObject>() } }
        val qaDef = async { try { Api.obj("api/manager/restaurants/$rid/masse-salariale?du=$da&au=$fa").o("masse")?.a("jours").objets() } catch (e: Exception) { null } }
        // Planning results keep the order of decs. moisQ is appended only to the first request's
        // query.
        val planDefs = decs.mapIndexed { i, dec -> async { try { Api.obj("api/manager/restaurants/$rid/masse-salariale/planning?decale=$dec" + (if (i == 0) moisQ else "")).o("planning") } catch (e: Exception) { null } } }
        return Triple(dcDef.await(), qaDef.await(), planDefs.awaitAll())
    }
}
