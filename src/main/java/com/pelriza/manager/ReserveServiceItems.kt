/*
 * Draws one row per JSON item in a column, reading each row's state from modele and giving it
 * three callbacks. Each callback launches a coroutine on portee that writes changes back through
 * modele.envoyer. The callbacks are remembered, keyed on the values they capture, so they are
 * rebuilt when the row's state changes.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ReserveServiceItems(
    private val list: List<JSONObject>,
    private val modele: ReserveModele,
    private val portee: CoroutineScope,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        list.forEachIndexed { index, json ->
            if (index > 0) SeparateurKP(marge = 16)
            val etat = modele.etat(json)
            // Marked unavailable by hand or out of stock
            val rup = etat.indispo || modele.enRupture(json)
            LigneDescendre(
                nom = json.optString("name"),
                qty = etat.qty,
                monte = etat.monte,
                indispo = rup,
                montePar = etat.by,
                monter = remember(portee, modele, json, etat) {
                    {
                        // Sends the inverted monte flag with the unchanged qty. journal runs only
                        // after envoyer returns, because both calls are made one after the other
                        // in the same coroutine.
                        portee.launch {
                            modele.envoyer(
                                json,
                                mapOf("monte" to !etat.monte, "qty" to etat.qty)
                            )
                            modele.journal()
                        }
                    }
                },
                basculer = remember(portee, modele, json, rup, etat) {
                    {
                        portee.launch {
                            // An item counts as rup when it is out of stock even if indispo is
                            // false. Toggling it then clears both flags instead of setting
                            // indispo.
                            if (rup) {
                                modele.envoyer(
                                    json,
                                    mapOf("indispo" to false, "dispo" to true, "qty" to etat.qty)
                                )
                            } else {
                                modele.envoyer(
                                    json,
                                    mapOf("indispo" to true, "qty" to etat.qty)
                                )
                            }
                        }
                    }
                },
                quantite = remember(portee, modele, json) {
                    { q -> portee.launch { modele.envoyer(json, mapOf("qty" to q)) } }
                },
            )
        }
    }
}
