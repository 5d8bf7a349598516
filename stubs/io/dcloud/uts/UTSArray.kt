// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that this plug-in calls, so that it builds and runs outside the uni-app host.
package io.dcloud.uts

/**
 * A JS array.
 */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): T = get(index.toInt())

    companion object {
        /**
         * One Number per byte, with the byte's signed value.
         */
        fun fromNative(bytes: ByteArray): UTSArray<Number> {
            val array = UTSArray<Number>()
            bytes.forEach { array.add(it) }
            return array
        }
    }
}
