/*
 * Shows the notifications view driven by the given settings model.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

@Composable
fun NotificationsSection(rm: ReglagesModele) {
    NotificationsView(rm)
}
