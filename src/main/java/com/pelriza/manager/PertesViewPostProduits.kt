/*
 * Posts a list of product maps, wrapped under a produits key, for restoId.
 */
package com.pelriza.manager

import org.json.JSONObject

suspend fun pertesViewPostProduits(restoId: String, produits: List<Map<String, Any>>): JSONObject = Api.obj("api/equipe/$restoId/pertes/produits", "POST", mapOf("produits" to produits))
