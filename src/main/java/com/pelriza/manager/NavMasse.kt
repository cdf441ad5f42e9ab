package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Mémorise la vue choisie (semaine ou non) et le décalage courant.
object NavMasse {
    var semaine by mutableStateOf(true)
    var decalage by mutableStateOf(0)
    fun reinitialiser() { semaine = true; decalage = 0 }
}
