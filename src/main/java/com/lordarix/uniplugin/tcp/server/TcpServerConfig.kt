package com.lordarix.uniplugin.tcp.server

/**
 * TCP服务配置
 */
class TcpServerConfig {
    var listenPort: Int? = null
    // "hex", "text" or "byte": how received data is handed on and how untyped messages are sent
    var dataType: String = "text"
    var backlog: Int = 50
    // 0 waits without limit; a nonzero value (ms) ends a client connection that stays idle so long
    var soTimeout: Int = 0
    var receiveBufferSize: Int = 8192
    var sendBufferSize: Int = 8192
    var tcpKeepAlive: Boolean = true
}
