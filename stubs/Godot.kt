/*
 * Stand-in for the Godot engine's Android host: the part of it that loads the v2 plug-ins named in
 * the app's manifest, calls their @UsedByGodot methods by name, and receives their signals. The
 * real engine does this through native calls, which cannot run on the JVM.
 */
package org.godotengine.godot

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.LinkedBlockingQueue
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(val context: Context) {
    /** Null when the engine runs without an activity. */
    val activity = context as? Activity

    /** Every signal that a plug-in emitted: its name, then its arguments. */
    val signals = LinkedBlockingQueue<List<Any?>>()

    /** The plug-ins that the manifest names, by name, each built with this engine. */
    val plugins: Map<String, GodotPlugin> by lazy {
        val prefix = "org.godotengine.plugin.v2."
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        meta.keySet().filter { it.startsWith(prefix) }.associate {
            it.removePrefix(prefix) to Class.forName(meta.getString(it))
                .getConstructor(Godot::class.java).newInstance(this) as GodotPlugin
        }
    }

    /** Calls a plug-in's method the way a script does; only @UsedByGodot methods are callable. */
    fun call(plugin: String, method: String, vararg args: Any?): Any? {
        val target = plugins.getValue(plugin)
        return target.javaClass.methods
            .first { it.name == method && it.isAnnotationPresent(UsedByGodot::class.java) }
            .invoke(target, *args)
    }
}
