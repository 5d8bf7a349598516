/*
 * Message for the session named by sessionId; byte-typed sends use byteData.
 */
package com.lordarix.uniplugin.tcp.server

class ClientUnicastMessage(
    var sessionId: String? = null,
    var data: String? = null,
    var dataType: String? = null,
    var byteData: ByteArray? = null,
)
