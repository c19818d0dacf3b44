/*
 * Declares a one-argument functional interface whose method k maps P1 to R.
 */
package se

fun interface l_2<in P1, out R> : Function<R> {
    fun k(p1: P1): R
}
