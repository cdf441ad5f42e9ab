package com.pelriza.manager

import org.json.JSONObject

/** Éléments à venir, regroupés sous une clé. */
data class Bientot(val cle: String, val items: List<JSONObject>)
