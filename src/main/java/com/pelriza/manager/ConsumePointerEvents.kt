package com.pelriza.manager

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consomme tous les événements pointeur en PASS_INITIAL (avant les enfants).
suspend fun PointerInputScope.consumePointerEvents() {
    // The loop never ends on its own, so all pointer input stays blocked until this coroutine is
    // cancelled.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this node before its children, so consuming here keeps the
            // children from reacting.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
