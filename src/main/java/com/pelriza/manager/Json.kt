package com.pelriza.manager

import org.json.JSONArray
import org.json.JSONObject

// Les mêmes lecteurs sous la forme simple où l'appli les appelle aussi : s(o, "k") = o.s("k"),
// objets(tableau) = tableau.objets() ; un objet absent donne null (ou une liste vide).
fun s(o: JSONObject?, k: String): String? = o?.s(k)
fun i(o: JSONObject?, k: String): Int? = o?.i(k)
fun d(o: JSONObject?, k: String): Double? = o?.d(k)
fun b(o: JSONObject?, k: String): Boolean? = o?.b(k)
fun o(o: JSONObject?, k: String): JSONObject? = o?.o(k)
fun a(o: JSONObject?, k: String): JSONArray? = o?.a(k)
fun objets(a: JSONArray?): List<JSONObject> = a.objets()
fun textes(a: JSONArray?): List<String> = a.textes()
fun boolMap(o: JSONObject?, k: String): Map<String, Boolean> = o?.boolMap(k) ?: emptyMap()
fun jsonArray(o: JSONObject?, k: String): JSONArray? = o?.a(k)
