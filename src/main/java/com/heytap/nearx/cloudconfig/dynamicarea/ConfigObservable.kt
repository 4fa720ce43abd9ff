/*
 * Turns one config's trace into an Observable<String> that emits the config code when the config
 * is loaded, updated, changed or failed. queryWithAdapter registers this object on the trace and
 * returns the observable after adding an io-scheduled map step that runs queryResult for each
 * emission. After that, state codes reach onConfigStateChanged through invoke. A subscriber that
 * attaches after a final state is reached is notified at once by the subscribe callback. Every
 * notification goes through notifySubscribers, which sets the subscribed flag, and disposal
 * unregisters this object from the trace.
 */
package com.heytap.nearx.cloudconfig.dynamicarea

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.ConfigState
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.ObservableOnSubscribe
import com.heytap.nearx.cloudconfig.observable.Schedulers
import com.heytap.nearx.cloudconfig.observable.Subscriber
import java.util.concurrent.atomic.AtomicBoolean

/** 订阅实体
 * Describe : 单个订阅实体的包装
 */
internal class ConfigObservable<T> internal constructor(private val cloudConfig: CloudConfig, configCode: String) :
    AbstractConfigObservable<T>(cloudConfig, configCode), Subscriber, (Int) -> Unit {

    /**
     * Set by every notifySubscribers call; once true, onConfigStateChanged stops sending the
     * first-time loaded or failed events and only reports updated or changed states.
     */
    private val subscribed = AtomicBoolean(false)
    private val configTrace: ConfigTrace = cloudConfig.configTrace(configCode)
    /**
     * The object argument runs when a subscriber attaches, and the trailing lambda is the dispose
     * action.
     */
    private val observable: Observable<String> = Observable.create(
        object : ObservableOnSubscribe<String> {
            override fun subscribe(observableEmitter: (String) -> Unit) {
                val currentState = configTrace.state()
                when {
                    // Once initialized, only a loaded or failed state is pushed at once; any other
                    // state waits for onConfigStateChanged.
                    cloudConfig.isInitialized() -> {
                        if (ConfigState.isLoaded(currentState) || ConfigState.isFailed(currentState)) {
                            notifySubscribers(
                                "onConfigSubscribed, fireEvent user localResult ${configTrace.stateText()}"

                            )
                        }
                    }
                    // Before initialization, a state that is already updated or failed is still
                    // pushed right away.
                    ConfigState.isUpdated(currentState) || ConfigState.isFailed(currentState) -> {
                        notifySubscribers(
                            "onConfigSubscribed, fireEvent with netResult $currentState"
                        )
                    }
                    else -> {
                        cloudConfig.logger().debug(
                            logTag(),
                            "onConfigSubscribed, wait for Init ..."

                        )
                    }
                }
            }
        }
    ) {
        // Reverses the registration made in queryWithAdapter, so later trace state changes no
        // longer reach invoke.
        configTrace.unregisterObserver(this@ConfigObservable)
        cloudConfig.logger().debug(
            logTag(),
            "onDisposed, unregister current observable ... "
        )
    }

    override fun <R> queryWithAdapter(queryParams: QueryParams, resultAdapter: ResultAdapter): R? {
        // Registration happens before the chain is returned, so state changes that arrive after
        // this call reach onConfigStateChanged.
        this.configTrace.registerObserver(this)
        return observable
            .observeOn(Schedulers.io())
            .map {
                // A null result is reported through onError, but null is still passed down the
                // chain.
                val result: R? = queryResult(queryParams,resultAdapter)
                if (result == null) {
                    onError(IllegalStateException("未匹配到符合条件的数据"))
                }
                 result
            } as R
    }

    fun onConfigStateChanged(state: Int) {
        when {
            // Updates and changes notify whatever the subscribed flag holds.
            ConfigState.isUpdated(state) || configTrace.isChanged(state) -> {
                notifySubscribers(
                    "onConfigChanged, fireEvent with state: ${configTrace.stateText()}..."
                )
            }
            // A loaded state is held back while cloudConfig.isUpdating(); the later updated state
            // then notifies through the first branch.
            cloudConfig.isInitialized() && !subscribed.get() -> {
                if (ConfigState.isLoaded(state) && !cloudConfig.isUpdating()) {
                    notifySubscribers(
                        "onConfigLoaded, fireEvent for first time, state: ${configTrace.stateText()}"
                    )
                } else if (ConfigState.isFailed(state)) {
                    notifySubscribers(
                        "onConfigFailed, fireEvent for first time, state: ${configTrace.stateText(true)}"
                    )
                } else {
                    cloudConfig.logger().debug(
                        logTag(),
                        "onConfigStateChanged,  need not fireEvent, state: ${configTrace.stateText()}"
                    )
                }
            }
            else -> {
                cloudConfig.logger().debug(
                    logTag(),
                    "onConfigStateChanged,  needn't fireEvent, state: ${configTrace.stateText()}"

                )
            }
        }
    }

    /**
     * Forwards to the observable's error path; the map step in queryWithAdapter calls this when
     * the query finds no matching data.
     */
    override fun onError(t: Throwable) {
        observable.onError(t)
    }

    /**
     * State codes delivered through the (Int) -> Unit function type are handled by
     * onConfigStateChanged.
     */
    override fun invoke(p1: Int) {
        this@ConfigObservable.onConfigStateChanged(p1)
    }

    private fun notifySubscribers(message: String) {
        // Only the config code is emitted; subscribers get the actual data through the map step
        // that calls queryResult.
        this.observable.emit(configCode())
        subscribed.set(true)
        cloudConfig.logger()
            .debug(logTag(), message)
    }
}
