/*
 * Internal data class of five integers, with value equality and copy.
 */
package com.pelriza.manager

internal data class Tranche(val m: Int, val n: Int, val ca: Int, val nAvant: Int, val caAvant: Int)
