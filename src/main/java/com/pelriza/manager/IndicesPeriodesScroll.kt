/*
 * Animates the pager to the page parsed from text; non-numeric text throws.
 */
package com.pelriza.manager

import androidx.compose.foundation.pager.PagerState

suspend fun scrollIndicesPage(pager: PagerState, page: String) {
    pager.animateScrollToPage(page.toInt())
}
