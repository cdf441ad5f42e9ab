/*
 * Displays the account's e-mail address from shared state, padded by 16 dp.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MonCompteEmailContent(
    private val emailDelegate: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        // Reading value here makes the text recompose when the state changes.
        val email = emailDelegate.value
        // An empty address shows an ellipsis instead, so the line is never blank.
        Text(
            text = email.length.let { if (it == 0) "…" else email },
            modifier = Modifier.padding(16.dp),
        )
    }
}
