/*
 * One client's connection record; the volatile field lets other threads see the reader thread's
 * updates.
 */
package com.lordarix.uniplugin.tcp.server

/**
 * 客户端会话：times are in milliseconds.
 */
class ClientSession(
    val sessionId: String,
    val host: String,
    val port: Int,
    val createTime: Long,
) {
    @Volatile
    var lastActiveTime: Long = createTime
}
