package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A result or error; code 0 is success.
 */
open class UtsErrorMessage (
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var msg: String,
): UTSObject()
