/*
 * Single-method functional interface taking two arguments and returning a result.
 */
package app.function

fun interface Function2<P1, P2, R> { fun invoke(first: P1, second: P2): R }
