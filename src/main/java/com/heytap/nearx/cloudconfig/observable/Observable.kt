package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A small push stream. The source is made with [create]; [observeOn] and [map] give derived
 * streams. [emit] and [onError] on the source reach the subscribers of every derived stream;
 * [subscribe] runs the source's onSubscribe with its emitter, [dispose] runs its onDispose.
 */
class Observable<T> private constructor(
    private val onSubscribe: ObservableOnSubscribe<*>?,
    private val onDispose: (() -> Unit)?,
    private val source: Observable<*>?
) {
    private class Sink<T>(val next: (T) -> Unit, val error: (Throwable) -> Unit)

    private val sinks = CopyOnWriteArrayList<Sink<T>>()

    fun emit(value: T) {
        /**
         * CopyOnWriteArrayList lets sinks be added or cleared during this loop; a sink added
         * mid-loop misses the current value.
         */
        sinks.forEach { it.next(value) }
    }

    fun onError(t: Throwable) {
        sinks.forEach { it.error(t) }
    }

    fun observeOn(scheduler: Scheduler): Observable<T> =
        derive({ value, out -> scheduler.execute { out.emit(value) } }, { t, out -> scheduler.execute { out.onError(t) } })

    fun <R> map(mapper: (T) -> R): Observable<R> = derive({ value, out ->
        val result = try {
            mapper(value)
        } catch (t: Throwable) {
            // A mapper exception becomes a downstream error, and later items still pass through.
            out.onError(t)
            return@derive
        }
        // A null result is no item (a null query result is sent as an error by the caller).
        if (result != null) out.emit(result)
    }, { t, out -> out.onError(t) })

    private fun <R> derive(next: (T, Observable<R>) -> Unit, error: (Throwable, Observable<R>) -> Unit): Observable<R> {
        val out = Observable<R>(null, null, this)
        // The derived stream is fed by a sink on this one, so values flow from the root outward.
        sinks.add(Sink({ next(it, out) }, { error(it, out) }))
        return out
    }

    fun subscribe(onNext: (T) -> Unit) {
        sinks.add(Sink(onNext) {})
        // Every subscribe, on any stream of the tree, reruns the root's onSubscribe. Each run
        // emits to all existing subscribers, including earlier ones.
        root().start()
    }

    /** Ends the stream: the source's onDispose runs and no subscriber gets anything more. */
    fun dispose() {
        var node: Observable<*>? = this
        while (node != null) {
            // Clearing every ancestor up to the root also cuts off sibling streams derived from
            // the same source.
            node.sinks.clear()
            node = node.source
        }
        root().onDispose?.invoke()
    }

    private fun root(): Observable<*> = source?.root() ?: this

    @Suppress("UNCHECKED_CAST")
    private fun start() {
        (onSubscribe as ObservableOnSubscribe<T>?)?.subscribe { emit(it) }
    }

    companion object {
        fun <T> create(onSubscribe: ObservableOnSubscribe<T>, onDispose: (() -> Unit)? = null): Observable<T> =
            Observable(onSubscribe, onDispose, null)
    }
}
