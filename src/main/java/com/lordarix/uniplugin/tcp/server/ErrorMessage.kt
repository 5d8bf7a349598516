package com.lordarix.uniplugin.tcp.server

/**
 * A result or error: code 0 is success; the one-argument form carries 9999, a general failure.
 */
class ErrorMessage(val code: Int, val msg: String?) {
    constructor(msg: String?) : this(9999, msg)
}
