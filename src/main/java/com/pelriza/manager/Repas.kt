/*
 * Value holding a key, a day and a service, compared by all three.
 */
package com.pelriza.manager

data class Repas(val cle: String, val jour: String, val service: String)
