/*
 * JSON-object form of the broadcast message, which the host passes to broadcastMessageByJs.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

@Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
open class UtsClientBroadcastMessageJSONObject: UTSJSONObject() {
	open var dataType: String? = null

	open var data: String? = null

	open var byteData: UTSArray<Number>? = null
}
