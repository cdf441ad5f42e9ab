/*
 * Supplies a comparator that sorts strings in reverse natural order, so "b" comes before "a".
 */
package com.pelriza.manager

import java.util.Comparator

private fun comparaisonDescendante(): Comparator<String> = compareByDescending { it }
