package se

import ge.c_2

/**
 * Declared as a fun interface, so a two-argument Kotlin lambda can implement v.
 */
fun interface p_2<in P1, in P2, out R> : c_2<R> {
    fun v(p1: P1, p2: P2): R
}
