package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Runs the section body inside the block's column scope.
@Composable
internal fun ColumnScope.ReserveSectionContent(contenu: @Composable ColumnScope.() -> Unit) {
    // Adds no wrapper layout; children are placed directly in the caller's column.
    contenu()
}
