/*
 * Shows the service screens view for the given restaurant object.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
fun EcransServiceSection(r: JSONObject, apresOnglets: () -> Unit) {
    EcransServiceView(r, apresOnglets)
}
