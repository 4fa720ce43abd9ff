/*
 * Holds one config's version, path, state and step in volatile fields, so any thread can read
 * them. setState stores the new state and then calls every registered observer with it, so
 * observers already see the stored value. The controller sets the path each time a version is
 * applied. Observers sit in a copy-on-write list without duplicates, so they may register or
 * unregister while a state is being delivered.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.datasource.DirConfig
import java.util.concurrent.CopyOnWriteArrayList

/** The state, version and path of one config; observers are told every state change. */
class ConfigTrace(
    private val dirConfig: DirConfig,
    private val configId: String,
    private var configType: Int = 0,
    version: Int = -1,
    private var isHardcode: Boolean = false,
    private var isPreloaded: Boolean = false
) {
    /**
     * The setter is renamed assignVersion on the JVM so it does not clash with the explicit
     * setVersion; assignPath does the same for setPath.
     */
    @Volatile
    @set:JvmName("assignVersion")
    var version: Int = version

    @Volatile
    @set:JvmName("assignPath")
    var path: String = ""

    @Volatile
    private var currentState = 0

    @Volatile
    private var currentStep = 0
    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    val state: Int
        get() = currentState

    fun state(): Int = currentState
    fun stateCode(): Int = currentState
    fun configId(): String = configId
    fun configPath(): String = path
    fun configVersion(): Int = version
    fun getDirConfig(): DirConfig = dirConfig
    fun getSavePath(): DirConfig = dirConfig

    fun setConfigType(type: Int) {
        configType = type
    }

    fun setVersion(version: Int) {
        this.version = version
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun setCurrentStep(step: Int) {
        currentStep = step
    }

    fun setPreloaded(preloaded: Boolean) {
        isPreloaded = preloaded
    }

    fun setHardcode(hardcode: Boolean) {
        isHardcode = hardcode
    }

    /**
     * Observers run on the calling thread after the store, in registration order.
     */
    fun setState(state: Int) {
        currentState = state
        observers.forEach { it(state) }
    }

    /** True for a state that replaces the content: an update without content (-8). */
    fun isChanged(state: Int): Boolean = state == -8

    fun registerObserver(observer: (Int) -> Unit) {
        // addIfAbsent compares by equality, so the same lambda instance is registered only once.
        observers.addIfAbsent(observer)
    }

    fun unregisterObserver(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun stateText(withStep: Boolean = false): String =
        "[$configId, type=$configType, version=$version, state=$currentState" +
            (if (withStep) ", step=$currentStep" else "") +
            ", hardcode=$isHardcode, preloaded=$isPreloaded, path=$path]"
}
