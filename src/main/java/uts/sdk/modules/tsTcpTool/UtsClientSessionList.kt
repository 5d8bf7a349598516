/*
 * Wraps the connected-session array in one object for the bridge.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UtsClientSessionList (
    @JsonNotNull
    open var sessionList: UTSArray<UtsClientSession>,
): UTSObject()
