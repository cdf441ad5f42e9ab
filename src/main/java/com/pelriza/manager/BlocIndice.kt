/*
 * Holds a titled block of nullable figures, with the earlier ones labelled by nomAvant.
 */
package com.pelriza.manager

internal class BlocIndice(
    val titre: String,
    val attente: Double?, val attenteAvant: Double?,
    val msPrevue: Double?, val msReel: Double?, val msAvant: Double?,
    val nomAvant: String
)
