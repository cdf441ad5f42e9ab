package com.pelriza.manager

import java.time.LocalDate

/** Fenêtre midi ou soir d'une journée. */
data class Fenetre(val jour: LocalDate, val debut: Long, val fin: Long, val periode: String)
