package com.lordarix.uniplugin.tcp.log

/**
 * Plain JVM log output for the TCP server core, which makes no Android calls.
 */
object Logger {
    private const val TAG = "TcpServer"

    fun info(msg: String?) {
        println("[$TAG] $msg")
    }

    fun error(msg: String?) {
        System.err.println("[$TAG] $msg")
    }
}
