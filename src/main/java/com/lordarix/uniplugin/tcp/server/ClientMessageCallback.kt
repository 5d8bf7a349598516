/*
 * Callbacks through which the TCP server reports client data, connections, disconnections, errors
 * and server status changes.
 */
package com.lordarix.uniplugin.tcp.server

/**
 * 客户端消息回调
 */
interface ClientMessageCallback {
    fun receivedData(session: ClientSession, data: ByteArray?)
    fun connected(session:ClientSession)
    fun disconnected(session:ClientSession)
    fun errorStr(session: ClientSession?, errorStr: String?)
    fun serverStatusChanged(status: String)
}
