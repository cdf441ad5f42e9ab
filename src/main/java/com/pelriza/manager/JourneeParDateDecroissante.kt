package com.pelriza.manager

// Trie les journées par date décroissante (la plus récente en premier), ordre utilisé par DetailJours.
internal class JourneeParDateDecroissante : Comparator<Journee> { override fun compare(a: Journee, b: Journee): Int = compareValues(b.date, a.date) }
