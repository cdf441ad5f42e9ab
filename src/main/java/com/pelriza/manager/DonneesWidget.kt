/*
 * Immutable bundle of the values a widget shows, defaulting to a connected, out-of-service state
 * with no wait time.
 */
package com.pelriza.manager

/**
 * Wait thresholds default to objectif 7.0 and orange 5.0; each nullable figure may be absent.
 */
internal data class DonneesWidget(
    val connecte: Boolean = true,
    val nom: String = "Kitchen Pulse",
    val enService: Boolean = false,
    val attente: Double? = null,
    val attenteSous: String = "hors service",
    val objectif: Double = 7.0,
    val orange: Double = 5.0,
    val avisJour: Int? = null,
    val avisMois: Int = 0,
    val avisObjectif: Int? = null,
    val ca: Int? = null,
    val caTitre: String = "CA",
    val caEcart: Int? = null,
    val commandes: Int? = null,
    val heures: List<Pair<Int, Int>> = emptyList(),
    val heuresAvant: List<Pair<Int, Int>> = emptyList(),
)
