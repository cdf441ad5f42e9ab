/*
 * Fetches the pertes JSON for the given restoId through Api.obj, unchanged.
 */
package com.pelriza.manager

import org.json.JSONObject

suspend fun pertesViewLoadPertes(restoId: String): JSONObject = Api.obj("api/equipe/$restoId/pertes")
