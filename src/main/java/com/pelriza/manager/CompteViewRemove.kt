/*
 * Posts the removal of member uid from restaurant rid, then goes back. If the call throws, its
 * message goes into messageState and no navigation happens.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

/** Action suspend « Retirer du restaurant » (fille de [CompteView]). */
internal suspend fun compteViewRemove(
    rid: String,
    uid: Int,
    nav: Nav?,
    messageState: MutableState<String?>,
) {
    try {
        Api.obj("api/manager/restaurants/$rid/members/remove", "POST", mapOf("userId" to uid))
        nav?.retour()
    } catch (e: Exception) { messageState.value = e.message }
}
