/*
 * Function a returns cookie.f(includeDomain); Java callers see it on class b_2.
 */
@file:JvmName("b_2")

package sf

import rf.m_2

fun a(
    cookie: m_2,
    includeDomain: Boolean
): String {
    return cookie.f(includeDomain)
}
