package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Server options; only listenPort is required, the others keep the native defaults when null.
 */
open class UtsTcpServerConfig (
    @JsonNotNull
    open var listenPort: Number,
    open var dataType: String? = null,
    open var tcpKeepAlive: Boolean? = null,
    open var backlog: Number? = null,
    open var soTimeout: Number? = null,
    open var receiveBufferSize: Number? = null,
    open var sendBufferSize: Number? = null,
): UTSObject()
