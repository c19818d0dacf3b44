/*
 * Declares a two-argument functional interface whose method v returns R.
 */
package se

fun interface p_2<in P1, in P2, out R> : Function<R> {
    fun v(p1: P1, p2: P2): R
}
