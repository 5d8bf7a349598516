/*
 * Wraps the status string handed to the server status-changed listener.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UtsServerStatusInfo (
    @JsonNotNull
    open var status: String,
): UTSObject()
