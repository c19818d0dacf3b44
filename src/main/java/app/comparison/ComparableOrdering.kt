/*
 * Null-aware comparison and a shared natural-order comparator for Comparable values; null sorts
 * before any non-null value.
 */
package app.comparison

@Suppress("UNCHECKED_CAST")
internal fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
  if (a === b) return 0
  if (a == null) return -1
  if (b == null) return 1
  return (a as Comparable<Any>).compareTo(b)
}

@Suppress("UNCHECKED_CAST")
internal fun <T : Comparable<T>> naturalOrder(): Comparator<T> =
  NaturalOrderComparator as Comparator<T>
