/*
 * Single-method functional interface that takes no arguments and returns a result.
 */
package app.function

fun interface Supplier<R> { fun invoke(): R }
