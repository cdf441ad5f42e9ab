package com.pelriza.manager

import androidx.compose.runtime.Composable

class QuantitesReservePanel(
    private val rid: String?
) {
    @Composable
    operator fun invoke() {
        // rid goes through unchecked here, so the view may receive null.
        QuantitesReserveView(rid)
    }
}
