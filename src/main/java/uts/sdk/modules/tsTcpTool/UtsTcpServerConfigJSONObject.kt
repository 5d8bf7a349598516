/*
 * JSON-object form of the server options; listenPort must be set, and every other field may stay
 * null.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject

@Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
open class UtsTcpServerConfigJSONObject: UTSJSONObject() {
	/**
	 * Reading it before assignment throws UninitializedPropertyAccessException.
	 */
	@JsonNotNull
	open lateinit var listenPort: Number

	open var dataType: String? = null

	open var tcpKeepAlive: Boolean? = null

	open var backlog: Number? = null

	open var soTimeout: Number? = null

	open var receiveBufferSize: Number? = null

	open var sendBufferSize: Number? = null
}
