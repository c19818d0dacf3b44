package ge

/** Stand-in for the short-named Kotlin Function marker: the function types of kotlin-stdlib. */
interface c_2<out R> : Function<R>
