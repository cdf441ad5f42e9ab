/*
 * Forwards the notification's cle and on state to modele.majNotif.
 */
package com.pelriza.manager

import org.json.JSONObject

internal suspend fun MajNotifAction(modele: ReglagesModele, n: JSONObject, on: Boolean) {
    modele.majNotif(n.optString("cle"), on)
}
