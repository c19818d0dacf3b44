/* Stand-in for the short-named Kotlin Function marker: the function types of kotlin-stdlib. */
package ge

interface c_2<out R> : Function<R>
