package se

import ge.c_2

/**
 * Declared as a fun interface, so a one-argument Kotlin lambda can implement k.
 */
fun interface l_2<in P1, out R> : c_2<R> {
    fun k(p1: P1): R
}
