/*
 * Wraps a JSONObject so that invoking the panel composes CaisseView with it.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

class CaissePanel(
    private val json: JSONObject
) {
    @Composable
    operator fun invoke() {
        CaisseView(json)
    }
}
