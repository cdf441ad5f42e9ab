package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The caller's modifier is applied first, so any size or weight the caller sets bounds the rounded
 * tile. bg defaults to KP.fond.
 */
@Composable
private fun TuileRemp(label: String, valeur: String, couleur: Color, modifier: Modifier,
                       bg: Color = KP.fond) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(bg).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both texts use maxLines = 1, so every tile stays one label line plus one value line
        // tall, whatever the string length.
        Text(label, color = KP.gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(valeur, color = couleur, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/**
 * Each setter below only assigns state.value. A write to a MutableState makes the composables that
 * read it recompose.
 */
internal fun setReserveServiceViewText(state: MutableState<String>, s: String) { state.value = s }

internal fun setReserveServiceViewLabel(state: MutableState<String>, s: String) { state.value = s }

/**
 * Passing null stores null, so readers then see no triple.
 */
internal fun setReserveServiceViewTriple(state: MutableState<Triple<String, String, String>?>, triple: Triple<String, String, String>?) { state.value = triple }

private fun setReserveServiceViewJson(state: MutableState<JSONObject?>, json: JSONObject?) { state.value = json }

private fun setReserveServiceViewStatus(state: MutableState<String?>, s: String?) { state.value = s }

private fun setReserveServiceViewNote(state: MutableState<String?>, s: String?) { state.value = s }

private fun setEquipierAccueilList(state: MutableState<List<JSONObject>>, list: List<JSONObject>) { state.value = list }

internal fun setEquipierAccueilJson(state: MutableState<JSONObject?>, json: JSONObject?) { state.value = json }

internal fun setEquipierAccueilText(state: MutableState<String?>, s: String?) { state.value = s }

private fun setEquipierAccueilNote(state: MutableState<String?>, s: String?) { state.value = s }

// Relaie vers le contenu de la liste de ReserveServiceView.
internal fun reserveServiceViewLambdaWrapper(
    _p1: Boolean,
    _p2: JSONObject,
    _p3: ReserveModele,
    _p4: List<JSONObject>,
    _p5: Int,
    _p6: Boolean,
    _p7: String,
    _z2: MutableState<Any?>,
    _z3: MutableState<Any?>,
    _z4: MutableState<Any?>,
    _s: CoroutineScope,
    _j2: MutableState<Any?>,
    _j3: MutableState<Any?>,
    _b: MutableState<Any?>,
    _a1: MutableState<Any?>,
    _l: MutableState<Any?>,
    _d: MutableState<Any?>,
    _e: String,
    _c1: MutableState<Any?>,
    _nav: Nav,
    _this: LazyListScope
): Unit = reserveServiceViewLambda67Lambda66(
    _p1, _p2, _p3, _p4, _p5, _p6, _p7,
    _z2, _z3, _z4, _s, _j2, _j3, _b, _a1, _l, _d, _e, _c1, _nav, _this
)

/**
 * Each composable wrapper below forwards its arguments unchanged, in the same order, to the
 * composable it names.
 */
@Composable
private fun segmentsLambda5(_list: List<Pair<String, String>>, s: String, _function: (String) -> Unit) { Segments(_list, s, _function) }

@Composable
private fun reserveServiceViewLambda82(_s: String, _j: String) { ReserveServiceView(_s, _j) }

@Composable
private fun totalKebabLambda88(_modele: ReserveModele, _j: List<JSONObject>, s: String) { TotalKebab(_modele, _j, s) }

@Composable
private fun ligneDescendreLambda91(s: String, _i: Int, _z: Boolean, _z1: Boolean, _s1: String, _function: () -> Unit, _function1: () -> Unit, function2: (Int) -> Unit) { LigneDescendre(s, _i, _z, _z1, _s1, _function, _function1, function2) }

@Composable
private fun ligneStockLambda93(s: String, _s1: String, _z: Boolean, function: () -> Unit) { LigneStock(s, _s1, _z, function) }

/**
 * Reading state.value during composition subscribes the caller to later writes.
 */
private fun getStatsRemplissageCarteCount(state: MutableState<Int>): Int = state.value

private fun setStatsRemplissageCarteCount(state: MutableState<Int>, i: Int) { state.value = i }

private fun getStatsRemplissageCarteResult(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun setStatsRemplissageCarteResult(state: MutableState<JSONObject?>, json: JSONObject?) { state.value = json }

private fun getStatsRemplissageCarteJson(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun setStatsRemplissageCarteJson(state: MutableState<JSONObject?>, json: JSONObject?) { state.value = json }

/**
 * This replaces whatever JSONObject the state held with json, and the previous value is not kept.
 */
private fun statsRemplissageCarteJsonCallback(json: JSONObject, state: MutableState<JSONObject?>): Unit {
    setStatsRemplissageCarteJson(state, json)
}

@Composable
private fun barreBasLambda102(_list: List<OngletDef>, s: String, _map: Map<String, String>, _function: (String) -> Unit) { BarreBas(_list, s, _map, _function) }

@Composable
private fun equipierAccueilLambda145(function: () -> Unit) { EquipierAccueil(function) }

@Composable
private fun chronoComptageLambda148(_modele: ReserveModele) { ChronoComptage(_modele) }

@Composable
private fun petitBoutonReserveLambda147(_s: String, s1: ImageVector, _l: Color, s: () -> Unit) { PetitBoutonReserve(_s, s1, _l, s) }

@Composable
private fun statsRemplissageCarteLambda177(s: String) { StatsRemplissageCarte(s) }
