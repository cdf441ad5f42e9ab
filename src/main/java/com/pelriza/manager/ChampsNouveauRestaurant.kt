/*
 * Lays out the name, city and Google inputs for a new establishment, each bound both ways to a
 * MutableState owned by the caller, which keeps the values until submission.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Formulaire de creation d'un etablissement (nom, ville, Google). | Form to create an establishment (name, city, Google).
@Composable
fun ChampsNouveauRestaurant(nom: MutableState<String>, ville: MutableState<String>, google: MutableState<String>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChampKP(nom.value, { nom.value = it }, "Nom (ex. Naan Gang Lyon)")
        ChampKP(ville.value, { ville.value = it }, "Ville")
        // This field may stay empty, and it gets lignes = 2 because it can hold a full link
        // instead of a name.
        ChampKP(google.value, { google.value = it }, "Fiche Google : nom ou lien (facultatif)", lignes = 2)
    }
}
