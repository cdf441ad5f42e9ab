package com.pelriza.manager

import org.json.JSONObject

/** Lecture JSON d'une ressource de la tablette. */
internal suspend fun tabletteJson(nom: String): JSONObject = Api.tablette(nom)
