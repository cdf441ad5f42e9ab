package com.pelriza.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

// provisoire : tiennent la place des accueils que leurs issues joignent à l'appli.
@Composable
fun RestoTablette(r: JSONObject, quandDeconnecte: () -> Unit) { Text("RestoTablette") } // provisoire
