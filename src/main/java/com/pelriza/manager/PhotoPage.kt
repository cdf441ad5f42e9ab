/*
 * Shows one photo of a task per pager page, loaded with Coil from the address that photoUrl
 * builds, scaled to fit the page.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import org.json.JSONObject

internal class PhotoPage(
    private val menage: JSONObject,
    private val url: String,
) {
    @Composable operator fun invoke(pagerScope: PagerScope, page: Int) {
        // photoUrl receives page + 1, so pager page 0 asks for photo 1.
        AsyncImage(photoUrl(url, menage, page + 1), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}
