package com.lordarix.uniplugin.tcp.server

/**
 * Received data: text and hex arrive in data, byte in byteData.
 */
class ClientData {
    var dataType: String? = null
    var data: String? = null
    var byteData: ByteArray? = null
}
