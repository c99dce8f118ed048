/*
 * Stand-in for the Godot engine's plug-in base class and its annotations: a plug-in may only emit
 * the signals it declares, with arguments of the declared types, and the engine receives them.
 */
package org.godotengine.godot.plugin

import org.godotengine.godot.Godot

@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot

class SignalInfo(val name: String, vararg val types: Class<*>)

abstract class GodotPlugin(val godot: Godot) {
    protected val activity get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    protected fun emitSignal(name: String, vararg args: Any?) {
        val info = getPluginSignals().first { it.name == name }
        require(args.size == info.types.size && info.types.zip(args).all { (t, a) -> t.isInstance(a) }) {
            "Signal $name takes ${info.types.toList()}"
        }
        godot.signals.put(listOf(name, *args))
    }
}
