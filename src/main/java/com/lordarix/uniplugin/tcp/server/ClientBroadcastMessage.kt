/*
 * Core-side message for all sessions, holding a string or byte payload.
 */
package com.lordarix.uniplugin.tcp.server

class ClientBroadcastMessage(
    var data: String? = null,
    var dataType: String? = null,
    var byteData: ByteArray? = null,
)
