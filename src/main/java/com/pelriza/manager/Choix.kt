package com.pelriza.manager

/** Un choix proposé : titre + code à exécuter. */
data class Choix(val titre: String, val danger: Boolean = false, val action: () -> Unit)
