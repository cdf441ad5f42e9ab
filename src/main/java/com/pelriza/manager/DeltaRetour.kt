/*
 * Passes r and ret(a) to Delta with its third flag set.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

@Composable
fun DeltaRetour(r: Double, a: ServiceStat) { Delta(r, ret(a), true) }
