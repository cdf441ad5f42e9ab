/*
 * Records one loss by posting produit, quantite and unite for restoId, returning Api.obj's JSON
 * reply.
 */
package com.pelriza.manager

import org.json.JSONObject

suspend fun pertesViewPostPerte(restoId: String, nom: String, q: Double, u: String): JSONObject = Api.obj("api/equipe/$restoId/pertes", "POST", mapOf("produit" to nom, "quantite" to q, "unite" to u))
