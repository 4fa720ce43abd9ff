/*
 * Single-method functional interface taking one argument and returning a result.
 */
package app.function

fun interface Function1<P1, R> { fun invoke(arg: P1): R }
