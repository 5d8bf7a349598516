// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that this plug-in calls, so that it builds and runs outside the uni-app host.
package io.dcloud.uts

import java.lang.reflect.Modifier

/**
 * Marks a field that the JS side must always give.
 */
annotation class JsonNotNull

/**
 * Base of the typed objects handed between UTS and JS; prints its fields like a JSON object.
 */
open class UTSObject {
    override fun toString(): String {
        return generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filterNot { Modifier.isStatic(it.modifiers) }
            .joinToString(", ", "{", "}") { it.isAccessible = true; "${it.name}: ${it.get(this)}" }
    }
}

/**
 * Base of the objects that the JS bridge fills from a JS object literal.
 */
open class UTSJSONObject : UTSObject()

/**
 * A JS function handed to native code.
 */
open class UTSCallback(private val handler: (Array<out Any?>) -> Any?) {
    open fun invoke(vararg args: Any?): Any? = handler(args)

    /**
     * The callback as a one-argument native function whose result is dropped.
     */
    fun wrapCallbackWithParamAndUnit(): (Any?) -> Unit = { invoke(it) }
}
