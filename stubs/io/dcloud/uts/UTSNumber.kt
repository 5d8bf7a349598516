// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that this plug-in calls, so that it builds and runs outside the uni-app host.
package io.dcloud.uts

/**
 * JS numbers are Kotlin Numbers of any kind; these compare and count them by value.
 */
object UTSNumber {
    fun from(value: Number): Number = value
}

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int {
    return if (isIntegral() && other.isIntegral()) {
        toLong().compareTo(other.toLong())
    } else {
        toDouble().compareTo(other.toDouble())
    }
}

operator fun Number.inc(): Number {
    return when (this) {
        is Int -> this + 1
        is Long -> this + 1
        else -> toDouble() + 1
    }
}

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0
