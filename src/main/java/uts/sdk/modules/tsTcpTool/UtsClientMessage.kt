package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Received data: "byte" fills byteData, the other types fill data.
 */
open class UtsClientMessage (
    @JsonNotNull
    open var dataType: String,
    open var data: String? = null,
    @JsonNotNull
    open var byteData: UTSArray<Number>,
): UTSObject()
