package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * A message to one session: "byte" sends byteData, other types send data.
 */
open class UtsClientUnicastMessage (
    @JsonNotNull
    open var sessionId: String,
    open var dataType: String? = null,
    open var data: String? = null,
    open var byteData: UTSArray<Number>? = null,
): UTSObject()
