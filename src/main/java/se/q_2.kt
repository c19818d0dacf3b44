/*
 * Declares a three-argument functional interface whose method i returns R.
 */
package se

fun interface q_2<in P1, in P2, in P3, out R> : Function<R> {

    fun i(p1: P1, p2: P2, p3: P3): R
}
