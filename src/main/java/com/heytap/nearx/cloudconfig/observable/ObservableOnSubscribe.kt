package com.heytap.nearx.cloudconfig.observable

/** Called for every new subscriber, with the emitter of the source Observable. */
interface ObservableOnSubscribe<T> {
    /**
     * Runs once per subscribe call. Each emitter call reaches every current subscriber.
     */
    fun subscribe(observableEmitter: (T) -> Unit)
}
