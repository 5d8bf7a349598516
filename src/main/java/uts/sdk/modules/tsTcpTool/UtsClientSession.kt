package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A connected client; times are in milliseconds.
 */
open class UtsClientSession (
    @JsonNotNull
    open var sessionId: String,
    @JsonNotNull
    open var host: String,
    @JsonNotNull
    open var port: Number,
    @JsonNotNull
    open var lastActiveTime: Number,
    @JsonNotNull
    open var createTime: Number,
): UTSObject()
