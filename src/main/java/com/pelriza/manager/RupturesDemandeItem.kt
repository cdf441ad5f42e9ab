package com.pelriza.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Bloc des demandes de réappro liées à la rupture [rup] ; le rappel du bloc relance le chargement
 *  des données. */
@Composable
internal fun LazyItemScope.RupturesDemandeItem(
    url: String,
    dem: List<JSONObject>,
    rup: JSONObject,
    scope: CoroutineScope,
    d: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
        // The callback launches charger in scope, so each call from the block starts a new reload
        // with d and message passed along.
        DemandesBloc(url, dem, referencesDe(rup), { scope.launch { charger(url, d, message) } })
    }
}
