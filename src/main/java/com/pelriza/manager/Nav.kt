package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

class Nav {
    val pile = mutableStateListOf<Pair<String, @Composable () -> Unit>>()
    fun ouvrir(titre: String, ecran: @Composable () -> Unit) { pile.add(titre to ecran) }
    fun retour() { if (pile.isNotEmpty()) pile.removeAt(pile.lastIndex) }
}
