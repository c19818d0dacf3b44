/*
 * Declares a four-argument functional interface whose method r returns R.
 */
package se

fun interface r_2<in P1, in P2, in P3, in P4, out R> : Function<R> {

    fun r(p1: P1, p2: P2, p3: P3, p4: P4): R
}
